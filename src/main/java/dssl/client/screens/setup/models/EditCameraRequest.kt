/*
 * Serializable request body for editing a camera; every field is nullable and defaults to null, so
 * callers fill in only the fields they want to send.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings field is encoded by CameraParametersSerializer rather than a generated serializer.
 */
@Serializable
data class EditCameraRequest(
    @SerialName("device_name") val name: String? = null,
    @SerialName("device_coordinates") val coordinates: String? = null,
    @SerialName("device_timezone") val timezone: String? = null,
    @SerialName("device_group_id") val groupId: Long? = null,
    @SerialName("device_settings")
    @Serializable(with = CameraParametersSerializer::class)
    val settings: CameraParameters? = null
)
