/*
 * Derives a SecurityType from a ScanResult's capabilities string. WEP anywhere takes precedence,
 * then bracketed entries containing PSK are parsed into WPA or WPA2 protocol types with their
 * ciphers, and a string whose brackets hold only ESS or WPS counts as open.
 */
@file:JvmName("SecurityTypeKt")

package dssl.client.network.wifi

import android.net.wifi.ScanResult

import kotlin.text.Regex

private val KNOWN_CAPABILITIES = setOf("ESS", "WPS")

private val CAPABILITY_REGEX = Regex("\\[(.+?)]")

// Contents of each bracketed entry in the capabilities string, e.g. "WPA2-PSK-CCMP".
private val ScanResult.dividedCapabilities: List<String>
    get() = CAPABILITY_REGEX.findAll(capabilities)
        .map { it.groupValues[1] }
        .toList()

val ScanResult.securityType: SecurityType
    get() = when {
        "WEP" in capabilities -> SecurityType.WEP
        "PSK" in capabilities -> dividedCapabilities
            .filter { "PSK" in it }
            .parsePskSecurityType()
        // For example "[ESS][WPS]" leaves nothing after the subtraction and gives None, while
        // "[ESS][IBSS]" gives Unknown.
        dividedCapabilities.subtract(KNOWN_CAPABILITIES).isEmpty() -> SecurityType.None
        else -> SecurityType.Unknown
    }

private fun List<String>.parsePskSecurityType(): SecurityType.PSK {
    val protocolTypes = LinkedHashSet<ProtocolType>()

    loop@ for (capability in this) {
        when {
            "WPA2" in capability -> ProtocolType.WPA2(capability.parseEncryptionTypes())
            "WPA" in capability -> ProtocolType.WPA(capability.parseEncryptionTypes())
            else -> continue@loop
        }.let(protocolTypes::add)
    }

    return SecurityType.PSK(protocolTypes)
}

// Ciphers follow the last '-' and are joined by '+', e.g. "CCMP+TKIP".
private fun String.parseEncryptionTypes(): Set<EncryptionType> {
    return substringAfterLast('-')
        .split('+')
        .map(EncryptionType.Companion::valueOf)
        .toSet()
}
