/*
 * Base screen that may be nested: on attach, a NestedNavigation parent is kept and the
 * PARENT_DRIVEN flag is added; otherwise nothing is stored and reading navigation throws
 * IllegalStateException.
 */
package dssl.client.screens

import android.content.Context
import dssl.client.common.interfaces.NestedNavigation

open class NestedScreen : Screen() {

    private var _navigation: NestedNavigation? = null
    val navigation: NestedNavigation
        get() = _navigation ?: throw IllegalStateException("To use nested navigation parent should be NestedNavigation")

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val root = (parentFragment as? NestedNavigation)
        if (root != null) {
            _navigation = root
            addFlag(Screen.ScreenFlag.PARENT_DRIVEN)
        }
    }
}
