/*
 * Restricts encoding to the Json format: any encoder other than a JsonOutput fails with a
 * SerializationException, and JSON output goes to the abstract overload.
 */
package dssl.client.serialization.json

import dssl.client.serialization.SimpleSerializer
import kotlinx.serialization.Encoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonOutput

abstract class JsonSerializer<T : Any> : SimpleSerializer<T>() {

    final override fun serialize(encoder: Encoder, obj: T) {
        if (encoder !is JsonOutput) throw SerializationException("${descriptor.name} can be serialized only by Json")
        // The smart cast routes this call to the JsonOutput overload.
        serialize(encoder, obj)
    }

    abstract fun serialize(output: JsonOutput, obj: T)
}
