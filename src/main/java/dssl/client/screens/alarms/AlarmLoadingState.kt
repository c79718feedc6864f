/*
 * Closed set of alarm loading outcomes, letting when expressions cover every case without an else.
 */
package dssl.client.screens.alarms

sealed class AlarmLoadingState {
    object Found : AlarmLoadingState()
    object DownloadStarted : AlarmLoadingState()
    sealed class Error : AlarmLoadingState() {
        data class Network(val cause: Throwable?) : Error()
        object NotFound : Error()
    }
}
