/*
 * Base for read-only serializers: serialize is final and always throws, naming the descriptor, so
 * subclasses supply only descriptor and deserialize.
 */
package dssl.client.serialization

import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

abstract class SimpleDeserializer<T> : KSerializer<T> {
    final override fun serialize(encoder: Encoder, obj: T): Unit = throw SerializationException("${descriptor.name} can't be serialized")
}
