/*
 * Wraps a Kotlin function as an RxJava Consumer and discards whatever the function returns.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.Consumer

private class ConsumerAdapter<T : Any, R : Any>(private val function: (T) -> R) : Consumer<T> {

    override fun accept(t: T) {
        function.invoke(t)
    }

}
