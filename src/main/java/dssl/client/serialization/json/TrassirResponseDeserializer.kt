/*
 * Chooses between a success and an error serializer for a response object by its integer success
 * field. That field is removed before the remaining object is decoded with the chosen serializer.
 */
package dssl.client.serialization.json

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull

abstract class TrassirResponseDeserializer<T : Any>(
        baseClass: KClass<T>,
        private val successSerializer: KSerializer<out T>,
        private val errorSerializer: KSerializer<out T>
) : JsonDeserializer<T>() {

    final override val descriptor = SerialClassDescImpl(baseClass.java.canonicalName ?: throw IllegalArgumentException("Local and anonymous classes can't be serialized"))

    final override fun deserialize(input: JsonInput): T {
        val putback = input.decodeJson() as? JsonObject ?: throw SerializationException("Expected JsonObject")
        // A missing field, or one that does not parse as an integer, such as "true" or "1.5",
        // aborts decoding.
        val isSuccess = (putback[SUCCESS_FIELD]?.intOrNull) ?: throw SerializationException("Expected integer field with name '$SUCCESS_FIELD'")

        (putback.content as MutableMap<String, JsonElement>).remove(SUCCESS_FIELD)

        // Any non-zero value counts as success, so 1 or 2 pick successSerializer and only 0 picks
        // errorSerializer. Neither serializer sees the success field.
        return input.json.fromJson(if (isSuccess != 0) successSerializer else errorSerializer, putback)
    }

    companion object {

        private const val SUCCESS_FIELD = "success"
    }
}
