/*
 * Returns from cloud registration to the cloud screen by popping the fragment back stack.
 */
package dssl.client.screens.cloud

import dssl.client.MainActivity
import dssl.client.screens.ScreenCloud

class RootScreenCloudRegistrationRouter(private val activity: MainActivity) : ScreenCloudRegistrationRouter {
    override fun navigateBackToCloud() {
        // Flag 0 pops the entries above the one named after ScreenCloud but keeps that entry; with
        // no such entry, nothing is popped.
        activity.supportFragmentManager.popBackStack(ScreenCloud::class.java.simpleName, 0)
    }
}
