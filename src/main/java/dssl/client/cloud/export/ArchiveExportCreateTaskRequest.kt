/*
 * Serializable body for the create-task POST. Each property is written under the snake_case JSON
 * key named by its SerialName.
 */
package dssl.client.cloud.export

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are var, so a request can be changed after it is built. The two flags are Int rather
 * than Boolean, so the JSON carries numbers for them.
 */
@Serializable
data class ArchiveExportCreateTaskRequest(
    @SerialName("device_guid")
    var deviceGuid: String,

    @SerialName("resource_guid")
    var resourceGuid: String,

    @SerialName("device_owner")
    var deviceOwner: String,

    @SerialName("start_ts")
    var startTimestamp: Long,

    @SerialName("end_ts")
    var endTimestamp: Long,

    @SerialName("is_hardware")
    var isHardware: Int,

    @SerialName("prefer_substream")
    var isPreferSubstream: Int
)
