/*
 * Represents the errors from creating an export task as a closed set of known string codes, plus
 * an Unknown case that wraps any other string. The companion serializer lists the known values and
 * builds Unknown from raw strings. toString returns the code string itself.
 */
package dssl.client.cloud.export

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CreateTaskError.Companion::class)
sealed class CreateTaskError(open val error: String) {

    /**
     * For the objects this prints the code, so BadInterval prints "bad interval".
     */
    override fun toString(): String = error

    // In case of too many tasks running
    object TooManyDeviceTasks : CreateTaskError("too many tasks")

    // In case of too many tasks running by user
    object TooManyUserTasks : CreateTaskError("too many tasks for user")

    object BadInterval : CreateTaskError("bad interval")

    /**
     * Overriding error as a data-class property makes equality depend on the string, so two
     * Unknown("x") values are equal.
     */
    data class Unknown(override val error: String) : CreateTaskError(error) {
        override fun toString(): String = error
    }

    companion object : SealedStringSerializer<CreateTaskError>("CreateTaskError") {

        /**
         * Unknown is left out because it has no fixed string, so a new known object that is not
         * listed here is not among these values.
         */
        override fun values(): Array<CreateTaskError> = arrayOf(
            TooManyDeviceTasks,
            TooManyUserTasks,
            BadInterval
        )

        /**
         * The raw string is kept unchanged, so "quota" becomes Unknown("quota").
         */
        override fun unknownValueOf(string: String): Unknown {
            return CreateTaskError.Unknown(string)
        }
    }
}
