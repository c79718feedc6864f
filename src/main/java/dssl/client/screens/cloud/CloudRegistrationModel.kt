/*
 * Holds the fields of a cloud account sign-up request for kotlinx serialization; three properties
 * map to snake_case JSON keys, and the last two have default values.
 */
package dssl.client.screens.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudRegistrationModel(
    @SerialName("full_name") val fullName: String,
    val email: String,
    val password: String,
    val language: String,
    val region: String,
    @SerialName("is_legal_entity") val isLegalEntity: Boolean,
    @SerialName("is_autoconfirm") val isAutoconfirm: Boolean = false,
    val ref: String = ""
)
