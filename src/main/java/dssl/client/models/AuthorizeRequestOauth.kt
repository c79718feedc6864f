package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeRequestOauth(
    override val login: String,
    @SerialName("oauth_key") val oauthKey: OauthKey
): AuthorizeRequest {
    /**
     * Declared outside the constructor, so equals and copy ignore it; kotlinx only encodes this
     * default when encodeDefaults is enabled.
     */
    val password: String = ""
}

/**
 * The two-part OAuth key (the "oauth_key" object of [OauthResponse]), sent back when logging in.
 */
@Serializable
data class OauthKey(val d: String? = null, val r: String? = null)
