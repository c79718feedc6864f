/*
 * Serializable camera model entry, where the JSON key is_hotspot maps to isHotspot.
 */
package dssl.client.screens.setup.hotspot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CameraModel(val name: String,
					   @SerialName("is_hotspot")
					   val isHotspot: Boolean)
