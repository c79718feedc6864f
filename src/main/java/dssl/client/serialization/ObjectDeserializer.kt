/*
 * Deserializer that returns the given instance without reading anything from the decoder;
 * serializing it throws.
 */
package dssl.client.serialization

import kotlinx.serialization.Decoder
import kotlinx.serialization.internal.SerialClassDescImpl

class ObjectDeserializer<T : Any>(private val instance: T) : SimpleDeserializer<T>() {
    /**
     * Named after the instance's canonical class name; local and anonymous classes have none, so
     * construction throws.
     */
    override val descriptor = SerialClassDescImpl(instance.javaClass.canonicalName ?: throw IllegalArgumentException("Local and anonymous classes can't be serialized"))
    override fun deserialize(decoder: Decoder) = instance
}
