/*
 * Routes from the cloud registration forms to the registration screen, building it from the
 * collected user data.
 */
package dssl.client.screens.cloud

import dssl.client.MainActivity

class RootScreenCloudRegistrationFormsRouter(private val activity: MainActivity) : ScreenCloudRegistrationFormsRouter {
    override fun navigateToRegistration(userData: CloudRegistrationUserData) {
        activity.setCurrentScreen(ScreenCloudRegistration.newInstance(userData), false)
    }

}
