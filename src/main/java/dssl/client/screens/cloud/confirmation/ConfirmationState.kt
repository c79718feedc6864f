/*
 * States of the confirmation flow; each Error fixes whether it can be retried, and only
 * NetworkError allows a retry.
 */
package dssl.client.screens.cloud.confirmation

sealed class ConfirmationState {
    object Confirmation : ConfirmationState()
    object HomeNodeSync : ConfirmationState()

    data class Success(val account: String) : ConfirmationState()
    sealed class Error(val isRetryable: Boolean) : ConfirmationState() {
        object InvalidLink : Error(false)
        object AccountNotFound : Error(false)
        data class NetworkError(val cause: Throwable) : Error(true)
    }
}
