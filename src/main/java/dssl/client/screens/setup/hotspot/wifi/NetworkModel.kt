package dssl.client.screens.setup.hotspot.wifi

/**
 * Sealed, so only the scanned and custom models in this package can be subtypes.
 */
sealed class NetworkModel {
    abstract val ssid: String
}
