/*
 * Models add-camera failures as fixed objects carrying their message text, with an Unknown case
 * wrapping any other string, and serializes them through a string-based sealed serializer.
 */
package dssl.client.screens.setup.models

import dssl.client.serialization.SealedStringSerializer

import kotlinx.serialization.Serializable

@Serializable(with = AddCameraError.Companion::class)
sealed class AddCameraError(open val error: String) {
    /**
     * The message text itself is the string form, e.g. "Permission denied".
     */
    override fun toString(): String = error

    object BadUsernameOrPassword : AddCameraError("Bad username or password")
    object PermissionDenied : AddCameraError("Permission denied")
    data class Unknown(
        override val error: String
    ) : AddCameraError(error) {
        override fun toString(): String = error
    }

    companion object : SealedStringSerializer<AddCameraError>("AddCameraError") {
        override fun values(): Array<AddCameraError> = arrayOf(
            BadUsernameOrPassword
        )

        /**
         * Wraps the raw string unchanged as the Unknown fallback.
         */
        override fun unknownValueOf(string: String): Unknown = Unknown(string)
    }
}
