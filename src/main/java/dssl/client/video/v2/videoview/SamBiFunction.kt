/*
 * Adapts a Kotlin two-argument function into an RxJava BiFunction by passing both arguments of
 * apply to it.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.BiFunction

private class SamBiFunction<T, U, R>(private val function: (T, U) -> R) : BiFunction<T, U, R> {
    override fun apply(t: T, u: U): R = function(t, u)
}
