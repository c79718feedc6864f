package dssl.client.screens.cloud

/**
 * Where the registration forms go once the user data is entered; the root and nested variants
 * place the registration screen differently.
 */
interface ScreenCloudRegistrationFormsRouter {

    /**
     * Called with the data entered in the forms; each router places the registration screen in its
     * own way.
     */
    fun navigateToRegistration(userData: CloudRegistrationUserData)

}
