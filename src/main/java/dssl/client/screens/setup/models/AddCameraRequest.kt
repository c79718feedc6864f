/*
 * Carries the fields needed to add a camera, encoded by kotlinx.serialization under
 * device_-prefixed keys.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings field is encoded by CameraParametersSerializer rather than a generated serializer,
 * and groupId may be omitted as null.
 */
@Serializable
data class AddCameraRequest(
    @SerialName("device_guid") val guid: String,
    @SerialName("device_name") val name: String,
    @SerialName("device_coordinates") val coordinates: String,
    @SerialName("device_timezone") val timezone: String,
    @SerialName("device_group_id") val groupId: Long? = null,
    @SerialName("device_vendor") val vendor: String,
    @SerialName("device_model") val model: String,
    @SerialName("device_video_channel_count") val channelCount: Int,
    @SerialName("device_settings") @Serializable(with = CameraParametersSerializer::class) val settings: CameraParameters
)
