/*
 * Serializes a registration confirmation token into a JSON body under key ccode.
 */
package dssl.client.screens.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationConfirmationRequest(@SerialName("ccode") val confirmationToken: String)
