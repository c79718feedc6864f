/*
 * Turns Wi-Fi scan results into an alphabetically sorted list of network models for hotspot setup.
 * The list extension drops unnamed results and those at 2500 MHz or above, keeps one result per
 * SSID, and hands each to the per-result mapper. That mapper flags the network matching the
 * current SSID. It asks the security mapper for a hotspot security type, and a null answer removes
 * the network from the output.
 */
package dssl.client.screens.setup.hotspot.wifi

import android.net.wifi.ScanResult

import dssl.client.network.wifi.EncryptionType
import dssl.client.network.wifi.ProtocolType
import dssl.client.network.wifi.SecurityType
import dssl.client.network.wifi.securityType

/**
 * Frequencies are in MHz; 2.4 GHz channels lie below 2500, so a 5 GHz result such as 5180 is
 * filtered out.
 */
private const val MAX_2_4_GHZ_FREQUENCY = 2500

internal fun List<ScanResult>.toScannedNetworkModels(currentSsid: String?): List<ScannedNetworkModel> {
    return this
        .asSequence()
        .filterNot { scanResult -> scanResult.SSID.isNullOrEmpty() || scanResult.frequency >= MAX_2_4_GHZ_FREQUENCY }// Filter empty names and networks above 2,4Ghz
        .distinctBy { scanResult -> scanResult.SSID }
        .mapNotNull { scanResult ->
            scanResult.toScannedNetworkModel(currentSsid)
        }
        .toList()
        .sortedBy { scannedNetworkModel -> scannedNetworkModel.ssid }
}

/**
 * A null currentSsid marks no network as current, since a filtered SSID is never null.
 */
private fun ScanResult.toScannedNetworkModel(currentSsid: String?): ScannedNetworkModel? {
    val securityType = this.securityType.toHotspotSecurityType()
    return securityType
        ?.let { hotspotSecurityType ->
            ScannedNetworkModel(
                ssid = SSID,
                securityType = hotspotSecurityType,
                isCurrent = SSID == currentSsid
            )
        }
}

/**
 * PSK checks WPA2 before WPA and prefers CCMP over TKIP within each, using only the first entry of
 * each protocol; e.g. WPA2[TKIP] plus WPA[CCMP] gives Wpa2PskTkip. Any other case returns null.
 */
private fun SecurityType.toHotspotSecurityType(): HotspotSecurityType? {
    var securityType: HotspotSecurityType? = null

    if (this == SecurityType.None) {
        securityType = HotspotSecurityType.None
    } else if (this == SecurityType.WEP) {
        securityType = HotspotSecurityType.Wep
    } else if (this is SecurityType.PSK) { //WPA
        val protocolTypes = this.protocolTypes
        val wpa2Phy = protocolTypes
            .filterIsInstance<ProtocolType.WPA2>()
            .firstOrNull()
        if (wpa2Phy != null) {
            if (wpa2Phy.encryptionTypes.contains(EncryptionType.CCMP))
                return HotspotSecurityType.Wpa2PskAes
            else if (wpa2Phy.encryptionTypes.contains(EncryptionType.TKIP))
                return HotspotSecurityType.Wpa2PskTkip
        }

        val wpaPhy = protocolTypes
            .filterIsInstance<ProtocolType.WPA>()
            .firstOrNull()
        if (wpaPhy != null) {
            if (wpaPhy.encryptionTypes.contains(EncryptionType.CCMP))
                return HotspotSecurityType.WpaPskAes
            else if (wpaPhy.encryptionTypes.contains(EncryptionType.TKIP))
                return HotspotSecurityType.WpaPskTkip
        }
    }
    return securityType
}
