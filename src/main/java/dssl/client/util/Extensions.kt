/*
 * Flips an AtomicBoolean atomically, retrying the compare-and-set after any concurrent change.
 */
package dssl.client.util

import java.util.concurrent.atomic.AtomicBoolean

fun AtomicBoolean.negate() {
    do {
        val current = get()
    } while (!compareAndSet(current, !current))
}
