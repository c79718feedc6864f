/*
 * Contract a host implements so that screens can drive the shared navigation bar, title, bottom
 * navigation and drawer, and ask for navigation by menu item, going back or opening a settings
 * screen. Implementations are not shown here, so any order of calls or side effects is up to them.
 */
package dssl.client.navigationbar

import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StyleRes
import dssl.client.screens.Screen
import dssl.client.screens.ScreenSetup

interface NavigationRoot {
    fun setNavigationButtonAsHome()
    fun setNavigationButtonAsUp()
    fun setNavigationProgress(progress: Float)

    fun setNavigationBarStyle(@StyleRes style: Int)

    fun navigateByMenuItem(@IdRes itemId: Int)
    fun navigateBack()
    fun navigateToSettings(settingsScreen: ScreenSetup.SettingsScreen)

    fun setTitle(title: String)
    fun setCustomTitleView(view: View?)

    fun setCurrentScreen(screen: Screen, exclusive: Boolean)
    fun hideBottomNavigation()
    fun showBottomNavigation()

    val isDrawerOpen: Boolean

    fun setUndetectableDrawerZone(start: Float, end: Float)
    fun clearUndetectableDrawerZone()
}
