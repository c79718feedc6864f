/*
 * Holds a present, non-null value as an Optional.
 */
package dssl.client.util

data class Some<T : Any>(override val value: T) : Optional<T>()
