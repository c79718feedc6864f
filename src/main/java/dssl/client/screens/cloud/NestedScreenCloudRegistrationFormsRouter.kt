/*
 * Moves from the registration forms by setting a new ScreenCloudRegistration, built from the user
 * data, as the parent's root.
 */
package dssl.client.screens.cloud

import dssl.client.common.interfaces.NestedNavigation

class NestedScreenCloudRegistrationFormsRouter(private val parentFragment: NestedNavigation) : ScreenCloudRegistrationFormsRouter {
    override fun navigateToRegistration(userData: CloudRegistrationUserData) {
        parentFragment.setRootFragment(ScreenCloudRegistration.newInstance(userData))
    }
}
