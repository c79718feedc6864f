/*
 * Base for types carried as one string: serialize writes obj.toString() and deserialize passes the
 * decoded string to valueOf.
 */
package dssl.client.serialization

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.internal.StringDescriptor
import kotlinx.serialization.withName

abstract class SimpleStringSerializer<T : Any>(serialName: String) : KSerializer<T> {
    /**
     * A primitive string descriptor renamed to serialName, so formats treat the value as a plain
     * string.
     */
    final override val descriptor: SerialDescriptor = StringDescriptor.withName(serialName)

    /**
     * Round-tripping holds only when this inverts the toString output that serialize writes.
     */
    protected abstract fun valueOf(string: String): T

    final override fun serialize(encoder: Encoder, obj: T) = encoder.encodeString(obj.toString())
    final override fun deserialize(decoder: Decoder) = valueOf(decoder.decodeString())
}
