package dssl.client.util

sealed class Optional<out T> {
    abstract val value: T

    @JvmSynthetic
    operator fun component1(): T = value

    companion object {
        @JvmStatic
        fun <T> from(value: T): Optional<T> =
                value.toOptional()
    }
}

/**
 * Null becomes None and any other value becomes Some, so Some never holds null.
 */
@Suppress("UNCHECKED_CAST")
fun <T> T.toOptional(): Optional<T> = (if (this != null) Some<Any>(this) else None) as Optional<T>
