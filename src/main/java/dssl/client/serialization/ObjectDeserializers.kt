/*
 * Lets any value build an ObjectDeserializer that yields that value.
 */
@file:JvmName("ObjectDeserializerKt")

package dssl.client.serialization

fun <T : Any> T.serializer() = ObjectDeserializer(this)
