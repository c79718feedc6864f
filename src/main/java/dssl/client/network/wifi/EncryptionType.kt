/*
 * Wi-Fi cipher types as a sealed class whose toString is a short label, with a companion that maps
 * them to and from strings through SealedStringSerializer.
 */
package dssl.client.network.wifi

import dssl.client.serialization.SealedStringSerializer

sealed class EncryptionType(val name: String) {

    override fun toString(): String = name

    object None : EncryptionType("None")
    object TKIP : EncryptionType("TKIP")
    object CCMP : EncryptionType("CCMP")
    object Unknown : EncryptionType("?")

    companion object : SealedStringSerializer<EncryptionType>("EncryptionType") {
        /**
         * Unknown is not listed here; unknownValueOf returns it for whatever string it is given.
         */
        override fun values(): Array<EncryptionType> = arrayOf(
            None,
            TKIP,
            CCMP
        )

        override fun unknownValueOf(string: String): Unknown = Unknown
    }
}
