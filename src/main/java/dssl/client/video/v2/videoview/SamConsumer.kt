/*
 * Adapts a Kotlin one-argument function into an RxJava Consumer that hands each accepted value to
 * the function.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.Consumer

private class SamConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
