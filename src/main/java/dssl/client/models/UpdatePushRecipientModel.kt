/*
 * Serializable payload holding current and previous recipient values plus a platform that defaults
 * to ANDROID.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePushRecipientModel(val current: String, val previous: String, val platform: String = "ANDROID")
