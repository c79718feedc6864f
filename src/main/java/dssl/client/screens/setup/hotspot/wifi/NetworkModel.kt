package dssl.client.screens.setup.hotspot.wifi

/**
 * Only the scanned and custom models in this package are subtypes.
 */
abstract class NetworkModel {
    abstract val ssid: String
}
