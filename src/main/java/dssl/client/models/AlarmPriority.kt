/*
 * Maps alarm priority text to fixed objects, which the companion serializes as plain strings. Text
 * outside the five listed values becomes Unknown, which keeps the raw string.
 */
package dssl.client.models

import dssl.client.serialization.SealedStringSerializer

import kotlinx.serialization.Serializable

@Serializable(with = AlarmPriority.Companion::class)
sealed class AlarmPriority(open val priority: String) {
    override fun toString(): String = priority

    object Critical: AlarmPriority("critical")
    object High: AlarmPriority("high")
    object Normal: AlarmPriority("normal")
    object Low: AlarmPriority("low")
    object Info: AlarmPriority("info")
    /**
     * Being a data class, two Unknown values with equal text compare equal.
     */
    data class Unknown(override val priority: String): AlarmPriority(priority) {
        override fun toString(): String = priority
    }

    companion object: SealedStringSerializer<AlarmPriority>(
        serialName = "AlarmPriority"
    ) {
        /**
         * Unknown is left out because it has no fixed string.
         */
        override fun values() = arrayOf(
                Critical,
                High,
                Normal,
                Low,
                Info
        )

        override fun unknownValueOf(string: String) = Unknown(string)
    }
}
