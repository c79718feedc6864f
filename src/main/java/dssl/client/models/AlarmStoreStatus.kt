/*
 * Models every store result as a singleton object that carries its exact wire string. The
 * companion object serves as this type's serializer and supplies the list of objects through
 * values().
 */
package dssl.client.models

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

/**
 * Result of the store operation
 */
@Serializable(with = AlarmStoreStatus.Companion::class)
sealed class AlarmStoreStatus(val status: String) {
    /**
     * Returns the wire string, so printing ServerNotFound gives "server_not_found" rather than the
     * object name.
     */
    override fun toString(): String = status

    object Saved : AlarmStoreStatus("saved")
    object InsufficientRights : AlarmStoreStatus("insufficient_rights")
    object ServerNotFound : AlarmStoreStatus("server_not_found")
    object UnknownParent : AlarmStoreStatus("unknown_parent")
    object ServerError : AlarmStoreStatus("server_error")

    companion object : SealedStringSerializer<AlarmStoreStatus>("AlarmStoreStatus") {
        /**
         * Any new status object must also be added to this array, or it is left out of the list
         * the companion supplies.
         */
        override fun values(): Array<AlarmStoreStatus> = arrayOf(
            Saved,
            InsufficientRights,
            ServerNotFound,
            UnknownParent,
            ServerError
        )
    }
}
