/*
 * Holds alarm content tied to one channel on one server, both given by required GUIDs; the preview
 * URL, thumbnail URL and name default to null when missing from the input.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("trassir_channel")
data class TrassirChannelContent(
    @SerialName("content_id") override val contentId: String,
    @SerialName("preview_url") val previewUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val name: String? = null,
    @SerialName("channel_guid") val channelGuid: String,
    @SerialName("server_guid") val serverGuid: String
) : AlarmContent()
