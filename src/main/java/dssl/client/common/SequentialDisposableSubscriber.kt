/*
 * Consumes a stream one item at a time. onStart requests a single item, and another is requested
 * only when the caller invokes setReadyForNextEvent, so the caller controls the pace. Errors are
 * only logged unless another handler is passed.
 */
package dssl.client.common

import io.reactivex.subscribers.DisposableSubscriber

import timber.log.Timber

class SequentialDisposableSubscriber<T>(
        private val onNextBody : (T) -> Unit = {},
        private val onCompleteBody : () -> Unit = {},
        private val onErrorBody : (Throwable) -> Unit = { Timber.w(it, "SequentialDisposableSubscriber received error") }
) : DisposableSubscriber<T>() {

    fun setReadyForNextEvent() = request(1)

    override fun onStart() { request(1) }

    override fun onComplete() { onCompleteBody() }

    override fun onNext(event: T) { onNextBody(event) }

    override fun onError(throwable: Throwable) { onErrorBody(throwable) }
}
