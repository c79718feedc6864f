package dssl.client.screens.setup.hotspot.wifi

/**
 * NotEntered and Empty are kept as separate states from Valid.
 */
sealed class NetworkStatus {
    object Valid : NetworkStatus()
    object NotEntered : NetworkStatus()
    object Empty : NetworkStatus()
}
