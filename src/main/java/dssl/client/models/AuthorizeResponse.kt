/*
 * Serializable authorization reply; sid is required, and a missing success value defaults to 1.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeResponse(
    val success: Int? = 1,
    val description: String? = null,
    val sid: String
)
