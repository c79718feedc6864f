/*
 * Pairs a device GUID, keyed device_guid in JSON, with the list of that device's channels.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CameraWithChannels(
        @SerialName("device_guid")
        val guid: String,
        val channels: List<CameraChannel>
)
