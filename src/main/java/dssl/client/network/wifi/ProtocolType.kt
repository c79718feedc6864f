/*
 * WPA protocol generations, each holding the set of ciphers it was advertised with.
 */
package dssl.client.network.wifi

sealed class ProtocolType(val name: String) {
    override fun toString(): String = name

    data class WPA(val encryptionTypes: Set<EncryptionType>) : ProtocolType("WPA")
    data class WPA2(val encryptionTypes: Set<EncryptionType>) : ProtocolType("WPA2")
    object Unknown : ProtocolType("?")
}
