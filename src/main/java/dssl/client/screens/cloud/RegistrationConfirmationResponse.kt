/*
 * Models the server's reply to a registration confirmation as either a success carrying an account
 * or an error carrying a description.
 */
package dssl.client.screens.cloud

import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.Serializable

@Serializable(with = RegistrationConfirmationResponse.Companion::class)
sealed class RegistrationConfirmationResponse {
    @Serializable
    data class Success(val account: String) : dssl.client.screens.cloud.RegistrationConfirmationResponse()

    @Serializable
    data class Error(val description: String) : dssl.client.screens.cloud.RegistrationConfirmationResponse()

    /**
     * The companion is the class's serializer: it hands TrassirResponseDeserializer both subtype
     * serializers to choose between.
     */
    companion object : TrassirResponseDeserializer<RegistrationConfirmationResponse>(
            RegistrationConfirmationResponse::class,
            Success.serializer(),
            Error.serializer()
    )
}
