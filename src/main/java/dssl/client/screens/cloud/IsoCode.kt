/*
 * Models the supported region codes as singleton objects, each holding a two-letter code that
 * toString returns. The companion serves as the serializer, matching strings against the objects
 * listed in values.
 */
package dssl.client.screens.cloud

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(IsoCode.Companion::class)
sealed class IsoCode(val code: String) {

    object China : IsoCode("CN")
    object Europe : IsoCode("EU")
    object Kazakhstan : IsoCode("KZ")
    object RussianFederation : IsoCode("RU")
    object UnitedStates : IsoCode("US")
    object Ukraine : IsoCode("UA")
    object UnitedKingdom : IsoCode("GB")

    override fun toString(): String = code

    // Unknown codes fall back to Europe.
    companion object : SealedStringSerializer<IsoCode>("IsoCode") {

        /**
         * Every object must be listed here, because RegionAdapter compares this set with its
         * resource regions and fails construction on any mismatch.
         */
        override fun values() = arrayOf(
            China,
            Europe,
            Kazakhstan,
            RussianFederation,
            UnitedStates,
            Ukraine,
            UnitedKingdom
        )

        override fun unknownValueOf(string: String) = Europe
    }
}
