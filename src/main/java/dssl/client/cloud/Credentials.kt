/*
 * Login data for one cloud account plus the node host it authorizes against.
 */
package dssl.client.cloud

data class Credentials(
    val login: String,
    val password: String?,
    val oauthKey: String?,
    val node: String
)
