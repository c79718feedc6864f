/*
 * Represents errors from a camera search as a sealed hierarchy of two fixed messages plus Unknown
 * for other text, with the companion as its serializer, built on SealedStringSerializer.
 */
package dssl.client.screens.setup.models

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = SearchCameraError.Companion::class)
sealed class SearchCameraError(open val error: String) {
    companion object: SealedStringSerializer<SearchCameraError>("FindCameraError") {
        /**
         * Lists only the two objects; Unknown is left out because it carries arbitrary text.
         */
        override fun values(): Array<SearchCameraError> = arrayOf(CameraNotFound, CameraAlreadyBound)

        override fun unknownValueOf(string: String): Unknown = Unknown(string)
    }

    override fun toString(): String = "$error"

    object CameraNotFound : SearchCameraError("Camera not found")
    object CameraAlreadyBound : SearchCameraError("Camera is already bound")
    data class Unknown(override val error: String): SearchCameraError(error) {
        override fun toString(): String = error
    }
}
