/*
 * Holds one camera channel's resource GUID and name, mapped to the JSON keys resource_guid and
 * resource_name.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CameraChannel(
        @SerialName("resource_guid")
        val guid: String,
        @SerialName("resource_name")
        val name: String
)
