/*
 * Serializable holder for one token string, which can be reassigned after construction.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmSubscribeModel(
    var token: String
)
