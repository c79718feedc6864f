/*
 * Describes the alarm content for a p2p channel, built by kotlinx.serialization from snake_case
 * JSON keys.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "p2p_channel" picks this AlarmContent subtype; contentId and channelGuid are
 * required.
 */
@Serializable
@SerialName("p2p_channel")
data class P2PChannelContent(
    @SerialName("content_id")
    override val contentId: String,
    @SerialName("preview_url")
    val previewUrl: String? = null,
    @SerialName("thumbnail_url")
    val thumbnailUrl: String? = null,
    val name: String? = null,
    @SerialName("channel_guid")
    val channelGuid: String,
    val hub: String? = null
) : AlarmContent()
