/*
 * Maps a device's thumbnail-request JSON to nullable Kotlin properties through
 * kotlinx.serialization.
 */
package dssl.client.restful

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null defaults make every key optional, so decoding succeeds when any of them is missing.
 */
@Serializable
data class ThumbnailRequestDevice(

    @SerialName("device_guid")
    val deviceGuid: String? = null,

    @SerialName("resource_guids")
    val resourceGuids: List<String>? = null,

    @SerialName("owner_email")
    val ownerEmail: String? = null,

    @SerialName("utc_timestamp")
    val utcTimestamp: Int? = null
)
