/*
 * Declares a contract under which any implementing request type exposes a login string.
 */
package dssl.client.models

interface AuthorizeRequest {
    val login: String
}
