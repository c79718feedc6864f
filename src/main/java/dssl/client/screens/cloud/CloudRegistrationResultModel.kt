/*
 * Models the result of a cloud registration as either the single Success object or an Error
 * carrying a CloudRegisterError, and the companion object serves as the serializer for the sealed
 * class.
 */
package dssl.client.screens.cloud

import dssl.client.models.CloudRegisterError
import dssl.client.serialization.ObjectDeserializer
import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.Serializable

@Serializable(CloudRegistrationResultModel.Companion::class)
sealed class CloudRegistrationResultModel {
    object Success : CloudRegistrationResultModel()

    @Serializable
    data class Error(val description: CloudRegisterError) : CloudRegistrationResultModel()

    /**
     * Gives TrassirResponseDeserializer the sealed class, an ObjectDeserializer built around
     * Success, and Error's generated serializer.
     */
    companion object : TrassirResponseDeserializer<CloudRegistrationResultModel>(
        CloudRegistrationResultModel::class,
        ObjectDeserializer(Success),
        Error.serializer()
    )
}
