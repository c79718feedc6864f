/*
 * Cloud router for top-level screens: it shows a new registration forms screen through the
 * activity's setCurrentScreen, passing false.
 */
package dssl.client.screens

import dssl.client.MainActivity
import dssl.client.screens.cloud.ScreenCloudRegistrationForms

class RootScreenCloudRouter(private val activity: MainActivity) : ScreenCloudRouter {

    override fun navigateToRegistrationForms() {
        activity.setCurrentScreen(ScreenCloudRegistrationForms.newInstance(), false)
    }

}
