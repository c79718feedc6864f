/*
 * Lets callers open the cloud registration forms without knowing how the current screen is hosted.
 */
package dssl.client.screens

interface ScreenCloudRouter {

    fun navigateToRegistrationForms()

}
