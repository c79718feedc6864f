/*
 * Check result for an email field: valid, empty, or invalid.
 */
package dssl.client.screens.cloud

sealed class EmailStatus {

    object Valid : EmailStatus()

    object Empty : EmailStatus()

    object Invalid : EmailStatus()
}
