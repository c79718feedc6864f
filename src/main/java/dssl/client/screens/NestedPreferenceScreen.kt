/*
 * Base for preference screens hosted as child fragments: on attach it requires the parent fragment
 * to be a NestedNavigation and keeps it in navigation, throwing IllegalStateException when there
 * is no parent or it is another type.
 */
package dssl.client.screens

import android.content.Context
import dssl.client.common.interfaces.NestedNavigation

open class NestedPreferenceScreen : BasePreferenceScreen() {

    protected lateinit var navigation: NestedNavigation

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val root = (parentFragment ?: throw IllegalStateException("Classes implemented this interface should be used as child fragments"))
        if (root is NestedNavigation) {
            navigation = root
        } else {
            throw IllegalStateException("Parent fragment should implement NestedNavigation interface")
        }
    }
}
