package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as the "image" subtype of AlarmContent; contentId is required, the URLs may be absent.
 */
@Serializable
@SerialName("image")
data class ImageContent(
    @SerialName("content_id") override val contentId: String,
    @SerialName("preview_url") val previewUrl: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null
) : AlarmContent()
