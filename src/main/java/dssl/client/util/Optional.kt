/*
 * Optional wrapper: toOptional puts a non-null value in Some and null in None. component1 allows
 * Kotlin destructuring and is hidden from Java.
 */
package dssl.client.util

abstract class Optional<out T> {
    abstract val value: T

    companion object {
        @JvmStatic
        fun <T> from(value: T): Optional<T> =
                value.toOptional()
    }
}

@JvmSynthetic
operator fun <T> Optional<T>.component1(): T = value

@Suppress("UNCHECKED_CAST")
fun <T> T.toOptional(): Optional<T> = (if (this != null) Some<Any>(this) else None) as Optional<T>
