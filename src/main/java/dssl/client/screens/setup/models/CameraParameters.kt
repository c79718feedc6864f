/*
 * Holds optional camera login, password and IP address. Its JSON form comes from
 * CameraParametersSerializer, not from generated encoding.
 */
package dssl.client.screens.setup.models

import kotlinx.serialization.Serializable

@Serializable(with = CameraParametersSerializer::class)
data class CameraParameters(
        val login: String? = null,
        val password: String? = null,
        val ipAddress: String? = null)
