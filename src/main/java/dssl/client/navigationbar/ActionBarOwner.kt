/*
 * Contract for an owner of an action bar, controlling its navigation button mode and exposing the
 * drawer toggle.
 */
package dssl.client.navigationbar

import androidx.appcompat.app.ActionBarDrawerToggle

interface ActionBarOwner {
    fun setNavigationButtonAsHome()
    fun setNavigationButtonAsUp()

    fun setNavigationButtonProgress(progressRatio: Float)
    fun disableNavigation()

    val drawerToggle: ActionBarDrawerToggle
}
