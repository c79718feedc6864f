/*
 * Separates a valid name from an empty one using two singleton states.
 */
package dssl.client.screens.cloud

sealed class NameStatus {
    object Valid : NameStatus()
    object Empty : NameStatus()
}
