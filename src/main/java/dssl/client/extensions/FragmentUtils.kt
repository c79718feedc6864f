/*
 * Toggles a fragment's options menu and its user-visible hint together.
 */
package dssl.client.extensions

import androidx.fragment.app.Fragment

fun Fragment.setVisibility(isVisible: Boolean) {
    setMenuVisibility(isVisible)
    userVisibleHint = isVisible
}
