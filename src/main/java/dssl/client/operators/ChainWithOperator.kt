/*
 * Turns any terminal signal of an upstream Maybe into a switch to a second Maybe. The operator
 * wraps the downstream in Op, and Op subscribes to the upstream. When the upstream succeeds,
 * errors or completes, Op drops the value or error and subscribes the downstream to source through
 * InnerObserver. Op holds the current Disposable, so disposing it cancels whichever subscription
 * is live.
 */
package dssl.client.operators

import io.reactivex.MaybeObserver
import io.reactivex.MaybeOperator
import io.reactivex.MaybeSource
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper

import java.util.concurrent.atomic.AtomicReference

/**
 * Once the upstream finishes (with success, error or completion), subscribes the downstream to [source].
 */
class ChainWithOperator<D, U>(val source: MaybeSource<out D>) : MaybeOperator<D, U> {

    override fun apply(observer: MaybeObserver<in D>): MaybeObserver<in U> = Op(source, observer)

    private class Op<D, U>(
        val source: MaybeSource<out D>,
        val child: MaybeObserver<in D>
    ) : AtomicReference<Disposable>(), MaybeObserver<U>, Disposable {

        override fun onSubscribe(d: Disposable) {
            // setOnce accepts only the first Disposable, so the downstream receives onSubscribe
            // once; a later one is disposed instead.
            if (DisposableHelper.setOnce(this, d)) {
                child.onSubscribe(this)
            }
        }

        override fun onSuccess(u: U) = onFinally()
        override fun onError(e: Throwable) = onFinally()
        override fun onComplete() = onFinally()
        override fun dispose() {
            DisposableHelper.dispose(this)
        }
        override fun isDisposed() = DisposableHelper.isDisposed(get())

        private fun onFinally() = source.subscribe(InnerObserver(this, child))
    }

    private class InnerObserver<D>(
        val parent: AtomicReference<Disposable>,
        child: MaybeObserver<D>
    ) : MaybeObserver<D> by child {

        override fun onSubscribe(d: Disposable) {
            // Swaps the finished upstream's Disposable in Op for the inner one without disposing
            // the old one, so Op.dispose reaches the inner subscription.
            DisposableHelper.replace(parent, d)
        }
    }
}
