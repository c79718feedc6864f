/*
 * Singleton empty Optional; its value is always null.
 */
package dssl.client.util

object None : Optional<Nothing?>() {
    override fun toString(): String = "None"

    override val value: Nothing?
        get() = null
}
