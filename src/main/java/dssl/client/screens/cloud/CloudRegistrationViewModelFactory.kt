/*
 * Creates registration view models for form data supplied beforehand, taking the Cloud for each
 * one from the injected provider.
 */
package dssl.client.screens.cloud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import dssl.client.restful.Cloud

import javax.inject.Inject
import javax.inject.Provider

class CloudRegistrationViewModelFactory @Inject constructor(
    private val cloudProvider: Provider<Cloud>
) : ViewModelProvider.Factory {

    var userData: CloudRegistrationUserData? = null

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Callers must assign userData before asking for the view model; otherwise creation
        // throws.
        val userData = userData ?: throw IllegalStateException("userData must be set")
        @Suppress("UNCHECKED_CAST")
        return CloudRegistrationViewModel(userData, cloudProvider.get()) as T
    }
}
