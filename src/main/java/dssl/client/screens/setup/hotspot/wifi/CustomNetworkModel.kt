/*
 * A Wi-Fi network entered by hand, known only by its SSID.
 */
package dssl.client.screens.setup.hotspot.wifi

data class CustomNetworkModel(override val ssid: String) : NetworkModel()
