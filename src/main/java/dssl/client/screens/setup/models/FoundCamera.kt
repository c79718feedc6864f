/*
 * Holds one discovered camera as decoded by kotlinx.serialization, mapping each Kotlin property to
 * its snake_case wire key through SerialName.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FoundCamera(
    @SerialName("camera_id") val id: String,
    @SerialName("camera_model") val model: String,
    @SerialName("camera_vendor") val vendor: String,
    @SerialName("camera_ip") val ip: String,
    @SerialName("camera_coordinates") val coordinates: String,
    @SerialName("camera_timezone") val timezone: String,
    @SerialName("camera_video_channel_count") val channelCount: Int,
    @SerialName("hw_archive") val haveHwArchive: Boolean
) {
    /**
     * Recomputed on each read, joining vendor and model with one space.
     */
    val defaultName: String get() = "$vendor $model"
}
