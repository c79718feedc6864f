/*
 * Serializable payload that pairs a session id with a recipient value and a platform.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property current is written under the JSON key "previous".
 */
@Serializable
data class RevokePushRecipientModel(
        val sid: String,
        @SerialName("previous") val current: String,
        val platform: String = "ANDROID"
)
