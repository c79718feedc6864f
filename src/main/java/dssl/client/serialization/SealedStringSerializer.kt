/*
 * String serializer for a fixed set of values: each one is written as its toString and read back
 * by looking that string up.
 */
package dssl.client.serialization

import kotlinx.serialization.SerializationException

abstract class SealedStringSerializer<T : Any>(serialName: String) : SimpleStringSerializer<T>(serialName) {
    abstract fun values(): Array<T>

    /**
     * Built on first lookup; if two values share a toString, associateBy keeps the later one.
     */
    private val valueMap by lazy { values().associateBy { it.toString() } }

    public final override fun valueOf(string: String) = valueMap[string] ?: unknownValueOf(string)
    /**
     * Subclasses can override this to map an unknown string to a fallback instead of throwing.
     */
    open fun unknownValueOf(string: String): T = throw SerializationException("String \"$string\" is unknown to ${descriptor.name}, known strings are ${valueMap.keys}")
}
