/*
 * Models the reply to adding a camera as either a bare Success or an Error holding an
 * AddCameraError description.
 */
package dssl.client.screens.setup.models

import dssl.client.serialization.ObjectDeserializer
import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(AddCameraResponse.Companion::class)
sealed class AddCameraResponse {

    object Success : AddCameraResponse()

    @Serializable
    data class Error(
        @SerialName("description") val error: AddCameraError
    ) : AddCameraResponse()

    /**
     * The companion is the sealed class's serializer, giving TrassirResponseDeserializer the
     * Success singleton and the generated Error serializer.
     */
    companion object : TrassirResponseDeserializer<AddCameraResponse>(
        AddCameraResponse::class,
        ObjectDeserializer(Success),
        Error.serializer()
    )
}
