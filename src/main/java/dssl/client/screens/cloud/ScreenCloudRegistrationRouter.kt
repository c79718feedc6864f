package dssl.client.screens.cloud

/**
 * Where the registration screen returns when it is done.
 */
interface ScreenCloudRegistrationRouter {

    /**
     * Called once the registration screen is done, to go back to the cloud screen.
     */
    fun navigateBackToCloud()

}
