/*
 * Three load outcomes: started, completed, or failed with an optional cause.
 */
package dssl.client.cloud

sealed class LoadingState {
    object Started : LoadingState()

    object Completed : LoadingState()

    data class Failed(val cause: Throwable? = null) : LoadingState()
}
