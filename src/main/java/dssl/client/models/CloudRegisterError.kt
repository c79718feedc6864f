/*
 * A closed set of registration errors, each with a text description and a string resource id for
 * the message shown to the user. The class is serialized as a plain string through its companion
 * object. The companion lists the fixed error objects and wraps any other string in Unknown, so
 * text it does not list still becomes an error value.
 */
package dssl.client.models

import dssl.client.R
import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CloudRegisterError.Companion::class)
sealed class CloudRegisterError(open val description: String, val messageId: Int) {
    override fun toString() = description

    object IncorrectUsername : CloudRegisterError(
        description = "Incorrect username",
        messageId = R.string.cloud_register_incorrect_username
    )

    object IncorrectEmail : CloudRegisterError(
        description = "Incorrect e-mail address",
        messageId = R.string.cloud_register_incorrect_email
    )

    object EmailAlreadyRegistered : CloudRegisterError(
        description = "The e-mail is already registered.",
        messageId = R.string.cloud_register_email_already_registered
    )

    object InvalidRegion : CloudRegisterError(
        description = "Invalid region",
        messageId = R.string.cloud_register_invalid_region
    )

    object Other: CloudRegisterError(
        description = "Unknown error",
        messageId = R.string.cloud_register_unknown_error
    )

    /**
     * Unknown keeps the raw text as its description but shows the generic unknown-error message.
     */
    data class Unknown(override val description: String) : CloudRegisterError(
        description = description,
        messageId = R.string.cloud_register_unknown_error
    ) {
        /**
         * A data class would otherwise generate a toString of the form Unknown(description=...),
         * so this override keeps the raw text.
         */
        override fun toString() = description
    }

    companion object : SealedStringSerializer<CloudRegisterError>(
        serialName = "CloudRegisterError"
    ) {
        /**
         * These four objects are the known values; neither Other nor Unknown is in the array.
         */
        override fun values(): Array<CloudRegisterError> = arrayOf(
            IncorrectUsername,
            IncorrectEmail,
            EmailAlreadyRegistered,
            InvalidRegion
        )

        /**
         * Builds the fallback from the raw string, so unlisted text is kept rather than lost.
         */
        override fun unknownValueOf(string: String) = Unknown(string)
    }
}
