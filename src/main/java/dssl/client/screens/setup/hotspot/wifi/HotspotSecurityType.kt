/*
 * A closed set of Wi-Fi security choices, each object tied to one fixed HotspotManager.AuthType.
 * Because the class is sealed, a when over it can cover every case without an else branch.
 */
package dssl.client.screens.setup.hotspot.wifi

import dssl.client.camera.setup.HotspotManager

sealed class HotspotSecurityType(val authType: HotspotManager.AuthType) {
    object None : HotspotSecurityType(HotspotManager.AuthType.NONE)
    object Wep : HotspotSecurityType(HotspotManager.AuthType.WEP_OPEN)
    object WpaPskTkip : HotspotSecurityType(HotspotManager.AuthType.WPA_PSK_TKIP)
    object WpaPskAes : HotspotSecurityType(HotspotManager.AuthType.WPA_PSK_AES)
    object Wpa2PskTkip : HotspotSecurityType(HotspotManager.AuthType.WPA2_PSK_TKIP)
    object Wpa2PskAes : HotspotSecurityType(HotspotManager.AuthType.WPA2_PSK_AES)
}
