/*
 * Device kinds serialized as plain strings through the companion object. Each object's wire string
 * can differ from its Kotlin name; for example, Lanser is written as "LanserP2P". Any other string
 * becomes an Unknown that keeps that text.
 */
package dssl.client.models

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = DeviceType.Companion::class)
sealed class DeviceType(open val type: String) {
    override fun toString() = type

    object Trassir : DeviceType(
        type = "Trassir"
    )

    object Lanser : DeviceType(
        type = "LanserP2P"
    )

    object PushCamera : DeviceType(
        type = "PushCamera"
    )

    object PullDevice : DeviceType(
        type = "PullDevice"
    )

    /**
     * Unknown keeps the unmatched text. It overrides toString so that it returns that text and not
     * the data class form.
     */
    data class Unknown(override val type: String) : DeviceType(type) {
        override fun toString() = type
    }

    companion object : SealedStringSerializer<DeviceType>(
        serialName = "DeviceType"
    ) {
        /**
         * These are the four fixed kinds the companion knows.
         */
        override fun values(): Array<DeviceType> = arrayOf(Trassir, Lanser, PushCamera, PullDevice)

        override fun unknownValueOf(string: String) = Unknown(string)
    }
}
