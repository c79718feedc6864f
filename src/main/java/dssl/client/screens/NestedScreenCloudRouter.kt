/*
 * Cloud router for nested screens: it opens the registration forms by asking the NestedNavigation
 * parent to navigate to a new instance.
 */
package dssl.client.screens

import dssl.client.common.interfaces.NestedNavigation
import dssl.client.screens.cloud.ScreenCloudRegistrationForms

class NestedScreenCloudRouter(private val parentFragment: NestedNavigation) : ScreenCloudRouter {

    override fun navigateToRegistrationForms() {
        parentFragment.navigateTo(ScreenCloudRegistrationForms.newInstance())
    }

}
