/*
 * Goes back to the cloud screen by having the parent's nested navigation reopen ScreenCloud from
 * its back stack.
 */
package dssl.client.screens.cloud

import dssl.client.common.interfaces.NestedNavigation
import dssl.client.screens.ScreenCloud

class NestedScreenCloudRegistrationRouter(private val parentFragment: NestedNavigation) : ScreenCloudRegistrationRouter {
    override fun navigateBackToCloud() {
        parentFragment.openFromBackStack(ScreenCloud::class.java)
    }
}
