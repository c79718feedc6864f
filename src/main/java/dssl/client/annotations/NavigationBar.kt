/*
 * Integer navigation bar style constants, checked by NavigationBarStyle.
 */
package dssl.client.annotations

object NavigationBar {
    const val FULL = 0
    const val TRANSPARENT = 1
}
