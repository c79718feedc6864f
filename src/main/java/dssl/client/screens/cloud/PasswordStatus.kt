/*
 * Separates a valid password from an empty one using two singleton states.
 */
package dssl.client.screens.cloud

sealed class PasswordStatus {
    object Valid : PasswordStatus()
    object Empty : PasswordStatus()
}
