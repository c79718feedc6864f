/*
 * Passes the channel-list stream through unchanged. On a subscriber's first list, it starts
 * waiting for all server connections to finish. When they finish, the adapter gets an
 * AllConnectionsComplete event with that list's size and whether any server reported an error.
 */
package dssl.client.screens.wall

import dssl.client.restful.Channel
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal class StartUpdatesTransformer(val adapter: WallAdapter) : FlowableTransformer<List<Channel>, List<Channel>> {

    override fun apply(upstream: Flowable<List<Channel>>): Flowable<List<Channel>> = Flowable.defer<List<Channel>> {
        // The flag is created inside defer, so each subscription gets its own first-emission
        // check.
        val firstEmission = AtomicBoolean(true)

        upstream.doOnNext { list ->
            if (firstEmission.compareAndSet(true, false)) {
                // The subscription is kept in connectionPipe so that updateListLoop can dispose of
                // it once real data arrives.
                adapter.connectionPipe = adapter.settings.allConnectionsDoneAsync()
                        .subscribeBy(
                                onError = { Timber.e(it) },
                                onComplete = {
                                    adapter.updateEvents.onNext(WallAdapter.Event
                                            .AllConnectionsComplete(list.size, adapter.settings.anyServerGotError()))
                                }
                        )
            }
        }
    }
}
