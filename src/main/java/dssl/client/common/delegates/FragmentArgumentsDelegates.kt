/*
 * Factory functions that choose a delegate for Fragment argument properties. The reified overloads
 * only supply T::class.java to the Class-based ones, which all funnel into argumentImpl with a
 * default and a nullability flag.
 */
package dssl.client.common.delegates

import android.os.Parcelable
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

inline fun <reified T : Any> arguments(): ReadWriteProperty<Fragment, T> {
    return arguments(T::class.java)
}

inline fun <reified T : Any> arguments(defaultValue: T): ReadWriteProperty<Fragment, T> {
    return arguments(T::class.java, defaultValue)
}

inline fun <reified T : Any> argumentsOrNull(): ReadWriteProperty<Fragment, T?> {
    return argumentsOrNull(T::class.java)
}

fun <T> arguments(javaClass: Class<T>): ReadWriteProperty<Fragment, T> {
    return argumentImpl(javaClass, null, isNullable = false)
}

fun <T : Any> arguments(javaClass: Class<T>, defaultValue: T): ReadWriteProperty<Fragment, T> {
    return argumentImpl(javaClass, defaultValue, isNullable = false)
}

/**
 * The delegate is built for T and only re-typed as T?; with isNullable set, a missing value reads
 * as null instead of throwing.
 */
@Suppress("UNCHECKED_CAST")
fun <T> argumentsOrNull(javaClass: Class<T>): ReadWriteProperty<Fragment, T?> {
    return argumentImpl(javaClass, null, isNullable = true) as ReadWriteProperty<Fragment, T?>
}

@Suppress("UNCHECKED_CAST")
private fun <T> argumentImpl(
    javaClass: Class<T>,
    defaultValue: T?,
    isNullable: Boolean
): ReadWriteProperty<Fragment, T> {
    // Array covariance makes this match any array of a Parcelable type, e.g. Array<Place> where
    // Place is Parcelable, and such arrays get the subclass that reads them by component type.
    return when {
        Array<Parcelable>::class.java.isAssignableFrom(javaClass) -> FragmentArgumentsParcelableArrayDelegate(
            javaClass as Class<Array<Parcelable>>,
            defaultValue as Array<Parcelable>?,
            isNullable
        )
        else -> FragmentArgumentsDelegate(javaClass, defaultValue, isNullable)
    } as ReadWriteProperty<Fragment, T>
}
