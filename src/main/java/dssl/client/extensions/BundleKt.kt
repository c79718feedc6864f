/*
 * Reads a Parcelable array from a Bundle and copies it into an array of T, or returns null when
 * the key is absent.
 */
package dssl.client.extensions

import android.os.Bundle

inline fun <reified T : Any> Bundle.getTypedParcelableArray(key: String?): Array<T>? {
    return getParcelableArray(key)?.typedCopyOf(T::class.java)
}

fun <T> Bundle.getTypedParcelableArray(key: String?, componentType: Class<T>): Array<T>? {
    return getParcelableArray(key)?.typedCopyOf(componentType)
}
