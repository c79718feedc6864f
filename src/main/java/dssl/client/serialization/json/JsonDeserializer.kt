/*
 * Restricts decoding to the Json format by rejecting any other decoder with a
 * SerializationException.
 */
package dssl.client.serialization.json

import dssl.client.serialization.SimpleDeserializer
import kotlinx.serialization.Decoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonInput

abstract class JsonDeserializer<T> : SimpleDeserializer<T>() {

    final override fun deserialize(decoder: Decoder): T {
        if (decoder !is JsonInput) throw SerializationException("${descriptor.name} can be deserialized only by Json")
        // After the type check, the smart cast makes this call the abstract JsonInput overload,
        // not this method again.
        return deserialize(decoder)
    }

    abstract fun deserialize(input: JsonInput): T
}
