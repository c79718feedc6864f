/*
 * Picks a concrete serializer for a JSON object from its type field, looking that name up among
 * the polymorphic serializers registered for the base class and falling back to a given serializer
 * when none is registered.
 */
package dssl.client.serialization.json

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

private const val DEFAULT_TYPE_KEY = "type"

abstract class JsonPolymorphicDeserializer<T : Any>(
        private val baseClass: KClass<T>,
        private val unknownTypeSerializer: KSerializer<out T>,
        private val typeKey: String = DEFAULT_TYPE_KEY
) : JsonDeserializer<T>() {

    /**
     * canonicalName is null for local and anonymous classes, so such base classes fail when the
     * deserializer is constructed.
     */
    final override val descriptor = SerialClassDescImpl(baseClass.java.canonicalName ?: throw IllegalArgumentException("Local and anonymous classes can't be serialized"))

    final override fun deserialize(input: JsonInput): T {
        val source = input.decodeJson() as JsonObject
        // getValue throws when the object has no type key.
        val type = source.getValue(typeKey).content
        val actualSerializer = input.context.getPolymorphic(baseClass, type) ?: unknownTypeSerializer

        // The type key is removed in place only for a registered serializer, and the fallback
        // still receives it.
        if (actualSerializer !== unknownTypeSerializer) {
            (source.content as MutableMap<String, JsonElement>).remove(typeKey)
        }

        return input.json.fromJson(actualSerializer, source)
    }
}
