/*
 * Represents the two alarm search directions, which the companion serializes as their plain
 * strings.
 */
package dssl.client.models

import dssl.client.serialization.SealedStringSerializer

import kotlinx.serialization.Serializable

@Serializable(with = AlarmSearchDirection.Companion::class)
sealed class AlarmSearchDirection(val direction: String) {
    override fun toString(): String = direction

    object Down: AlarmSearchDirection("down")
    object Up: AlarmSearchDirection("up")

    /**
     * Unlike AlarmPriority, this companion does not override unknownValueOf, so the base
     * serializer decides what other strings become.
     */
    companion object: SealedStringSerializer<AlarmSearchDirection>(
            serialName = "AlarmSearchDirection"
    ) {
        override fun values() = arrayOf(
                Down,
                Up
        )
    }
}
