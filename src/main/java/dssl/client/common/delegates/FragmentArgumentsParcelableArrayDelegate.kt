/*
 * Reads Parcelable arrays from fragment arguments by their element type through
 * getTypedParcelableArray instead of casting the stored array as a whole; caching, defaults and
 * writes come from FragmentArgumentsDelegate.
 */
package dssl.client.common.delegates

import android.os.Bundle
import android.os.Parcelable
import dssl.client.extensions.getTypedParcelableArray

internal class FragmentArgumentsParcelableArrayDelegate<T : Parcelable>(
    javaClass: Class<Array<T>>,
    defaultValue: Array<T>? = null,
    isNullable: Boolean = false
) : FragmentArgumentsDelegate<Array<T>>(javaClass, defaultValue, isNullable) {

    @Suppress("UNCHECKED_CAST")
    private val componentType = javaClass.componentType as Class<T>

    override fun getTypedValue(bundle: Bundle, key: String): Array<T>? {
        return bundle.getTypedParcelableArray(key, componentType)
    }
}
