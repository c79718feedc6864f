/*
 * Models a camera-search reply as either a found camera or an error, and routes decoding through
 * the companion deserializer, which is given both subtype serializers.
 */
package dssl.client.screens.setup.models

import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = SearchCameraResponse.Companion::class)
sealed class SearchCameraResponse {

    @Serializable
    data class Success(
        val camera: FoundCamera
    ) : SearchCameraResponse()

    /**
     * The JSON field "description" fills the error property.
     */
    @Serializable
    data class Error(
        @SerialName("description")
        val error: SearchCameraError
    ) : SearchCameraResponse()

    /**
     * Passes both subtype serializers so one deserializer can produce either case.
     */
    companion object : TrassirResponseDeserializer<SearchCameraResponse>(
        SearchCameraResponse::class,
        Success.serializer(),
        Error.serializer()
    )
}
