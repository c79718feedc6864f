package dssl.client.models

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

/**
 * Alarm statuses, serialized as their string values:
 * - [New] – "new".
 * - [Read] – "read".
 * - [Confirmed] – "confirmed".
 * - [Cancelled] – "cancelled".
 */
@Serializable(with = AlarmStatus.Companion::class)
sealed class AlarmStatus(open val status: String) {
    object New : AlarmStatus("new")
    object Read : AlarmStatus("read")
    object Confirmed : AlarmStatus("confirmed")
    object Cancelled : AlarmStatus("cancelled")
    /**
     * Keeps the original string of a status value that is not one of the known ones.
     */
    data class Unknown(override val status: String) : AlarmStatus(status) {
        /**
         * Returns the raw string as is, so an unrecognized status prints the same way it arrived.
         */
        override fun toString(): String = status
    }

    override fun toString(): String = status

    companion object : SealedStringSerializer<AlarmStatus>("AlarmStatus") {
        /**
         * Only these four are matched by string; adding a status object without listing it here
         * makes it decode as Unknown.
         */
        override fun values(): Array<AlarmStatus> = arrayOf(New, Read, Confirmed, Cancelled)

        /**
         * Any string not matching a listed value becomes Unknown instead of failing, so new server
         * statuses still deserialize.
         */
        override fun unknownValueOf(string: String): Unknown = Unknown(string)
    }
}
