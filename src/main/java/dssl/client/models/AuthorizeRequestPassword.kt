/*
 * Serializable login request that carries the login with a plain password, unlike the OAuth-key
 * variant.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeRequestPassword(
    override val login: String,
    val password: String
): AuthorizeRequest
