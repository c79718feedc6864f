/*
 * Presenter contract that binds a view of type V and later releases it.
 */
package dssl.client

interface BaseFragmentPresenter<V> {
    fun takeView(view: V)
    fun dropView()
}
