/*
 * Emits the first item at once and debounces the rest; publish shares one upstream subscription
 * between both branches.
 */
package dssl.client.extensions

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

fun <T> Flowable<T>.firstAndDebounce(
    debounceMs: Long
): Flowable<T> {
    return publish { it.limit(1).concatWith(it.skip(1).debounce(debounceMs, TimeUnit.MILLISECONDS)) }
}
