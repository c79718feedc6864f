/*
 * Closed set of popup variants, each serialized as its own string via the companion.
 */
package dssl.client.firebase.settings.config

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = PopupVariant.Companion::class)
sealed class PopupVariant(open val variant: String) {

    override fun toString(): String = variant

    object AppStartup : PopupVariant("startup")

    object VideoLoad : PopupVariant("video")

    companion object : SealedStringSerializer<PopupVariant>("Popup") {
        /**
         * Hands the serializer base the known variants; both subclasses are listed.
         */
        override fun values(): Array<PopupVariant> = arrayOf(AppStartup, VideoLoad)
    }
}
