/*
 * Holds a channel and server string pair that kotlinx serialization can encode as a request body.
 */
package dssl.client.restful

import kotlinx.serialization.Serializable

@Serializable
data class ThumbnailLocalRequestBody(
    val channel: String,
    val server: String
)
