/*
 * Result of comparing a confirmation field with its original: either valid or not matching.
 */
package dssl.client.screens.cloud

sealed class ConfirmationStatus {

    object Valid : ConfirmationStatus()

    object NotMatch : ConfirmationStatus()
}
