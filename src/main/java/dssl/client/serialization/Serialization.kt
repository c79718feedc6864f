/*
 * Check helpers that throw SerializationException with a lazily built message, and builders of
 * class descriptors named after a class's canonical name.
 */
package dssl.client.serialization

import kotlinx.serialization.SerializationException
import kotlinx.serialization.internal.SerialClassDescImpl

/**
 * The message lambda runs only when the check fails.
 */
inline fun expect(value: Boolean, lazyMessage: () -> Any) {
    if (!value) throw SerializationException(lazyMessage().toString())
}

inline fun <T : Any> expectNotNull(value: T?, lazyMessage: () -> Any): T {
    expect(value != null, lazyMessage)
    return value!!
}

/**
 * Reified and Class-based variants give the same descriptor; both throw for local or anonymous
 * classes, which have no canonical name.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> SerialClassDescriptor() = SerialClassDescImpl((T::class.java.canonicalName ?: throw IllegalArgumentException("Local and anonymous classes can't be serialized")))
fun <T> SerialClassDescriptor(javaClass: Class<T>) = SerialClassDescImpl(javaClass.canonicalName ?: throw IllegalArgumentException("Local and anonymous classes can't be serialized"))
