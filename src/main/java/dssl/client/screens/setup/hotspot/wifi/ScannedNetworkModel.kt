/*
 * A Wi-Fi network found by scanning, with its security type; isCurrent defaults to false.
 */
package dssl.client.screens.setup.hotspot.wifi

data class ScannedNetworkModel(
    override val ssid: String,
    val securityType: HotspotSecurityType,
    val isCurrent: Boolean = false
) : NetworkModel()
