/*
 * Backs a Fragment property with the arguments Bundle entry named after the property. The first
 * read fetches it through getTypedValue, falls back to defaultValue and caches the result;
 * setValue writes both Bundle and cache, so one instance serves a single property of a single
 * Fragment.
 */
package dssl.client.common.delegates

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal open class FragmentArgumentsDelegate<T>(
    private val javaClass: Class<T>,
    private val defaultValue: T? = null,
    private val isNullable: Boolean = false
) : ReadWriteProperty<Fragment, T> {

    companion object {
        // Marks a value that has not been read from the arguments yet
        private val UNINITIALIZED_VALUE = Any()
    }

    private var value: Any? = UNINITIALIZED_VALUE

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // A missing key with no default caches null too, so the Bundle lookup is not repeated on
        // later reads.
        if (value === UNINITIALIZED_VALUE) {
            val fromBundle = try {
                // Throws if the Fragment has no arguments at all, while an entry of another type
                // only becomes null here.
                getTypedValue(thisRef.requireArguments(), property.name)
            } catch (ex: ClassCastException) {
                null
            }
            value = fromBundle ?: defaultValue
        }

        return if (isNullable) {
            value as T
        } else {
            checkNotNull(value) {
                "Argument ${property.name} could not be read"
            } as T
        }
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        val arguments = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
        arguments.putAll(bundleOf(property.name to value))
        this.value = value
    }

    protected open fun getTypedValue(bundle: Bundle, key: String): T? = javaClass.cast(bundle[key])
}
