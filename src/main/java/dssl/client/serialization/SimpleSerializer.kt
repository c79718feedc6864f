/*
 * Base for write-only serializers: deserialize is final and always throws, naming the descriptor,
 * so subclasses supply only descriptor and serialize.
 */
package dssl.client.serialization

import kotlinx.serialization.Decoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

abstract class SimpleSerializer<T> : KSerializer<T> {
    final override fun deserialize(decoder: Decoder): T = throw SerializationException("${descriptor.name} can't be deserialized")
}
