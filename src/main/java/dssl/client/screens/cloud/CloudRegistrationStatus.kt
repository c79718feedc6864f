/*
 * Outcomes of one cloud account registration attempt: in progress, success, or an error carrying
 * its cause.
 */
package dssl.client.screens.cloud

import dssl.client.models.CloudRegisterError

sealed class CloudRegistrationStatus {

    object InProgress : CloudRegistrationStatus()

    object Success : CloudRegistrationStatus()

    data class Error(val description: CloudRegisterError) : CloudRegistrationStatus()
}
