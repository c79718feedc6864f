/*
 * Holds one thumbnail entry decoded with kotlinx.serialization, mapping snake_case keys through
 * SerialName; every field defaults to null, so any missing key decodes as null.
 */
package dssl.client.restful

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThumbnailResponse(
    @SerialName("age_sec")
    val ageSec: Long? = null,
    @SerialName("content")
    val base64Image: String? = null,
    @SerialName("device_guid")
    val deviceGuid: String? = null,
    @SerialName("resource_guid")
    val resourceGuid: String? = null,
    @SerialName("repeat_after_sec")
    val repeatTimeout: Int? = null,
    val error: String? = null
)
