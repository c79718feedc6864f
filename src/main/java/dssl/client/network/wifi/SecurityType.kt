/*
 * Wi-Fi security modes; PSK holds the WPA protocol generations parsed from a scan result.
 */
package dssl.client.network.wifi

sealed class SecurityType(val name: String) {
    override fun toString(): String = name

    object None : SecurityType("None")
    object WEP : SecurityType("WEP")
    data class PSK(val protocolTypes: Set<ProtocolType>) : SecurityType("PSK")
    object Unknown : SecurityType("?")
}
