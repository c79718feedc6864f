/*
 * Backs a ViewModel property with the SavedStateHandle entry named after the property, caching it
 * after the first read and writing to both handle and cache on set. Once cached, changes made to
 * that key elsewhere through the handle are not seen by this property.
 */
package dssl.client.common.delegates

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class SavedStateHandleDelegate<T>(
    private val handle: SavedStateHandle,
    private val defaultValue: T? = null,
    private val isNullable: Boolean = false
) : ReadWriteProperty<ViewModel, T> {

    companion object {
        // Marks a value that has not been read from the handle yet
        private val UNINITIALIZED_VALUE = Any()
    }

    private var value: Any? = UNINITIALIZED_VALUE

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T {
        if (value === UNINITIALIZED_VALUE) {
            value = try {
                handle[property.name] ?: defaultValue
            } catch (ex: ClassCastException) {
                defaultValue
            }
        }

        return if (isNullable) {
            value as T
        } else {
            // Non-nullable properties throw IllegalStateException on every read when neither the
            // handle nor the default supplied a value.
            value as T ?: error("Value associated with key ${property.name} could not be read")
        }
    }

    override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: T) {
        handle[property.name] = value
        this.value = value
    }
}
