/*
 * Extension functions that subscribe each RxJava source type on a worker scheduler and deliver its
 * results on another scheduler. By default the worker is the I/O pool and results arrive on the
 * Android main thread. Each one only chains subscribeOn and then observeOn.
 */
@file:JvmName("RxKt")

package dssl.client.util

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> Maybe<T>.schedulers(worker: Scheduler = Schedulers.io(), mainThread: Scheduler = AndroidSchedulers.mainThread()): Maybe<T> {
    return subscribeOn(worker).observeOn(mainThread)
}

/**
 * delayError goes to observeOn: when it is true, an error is held back until the items already
 * queued have been emitted.
 */
fun <T> Observable<T>.schedulers(worker: Scheduler = Schedulers.io(), mainThread: Scheduler = AndroidSchedulers.mainThread(), delayError: Boolean = false): Observable<T> {
    return subscribeOn(worker).observeOn(mainThread, delayError)
}

fun <T> Single<T>.schedulers(worker: Scheduler = Schedulers.io(), mainThread: Scheduler = AndroidSchedulers.mainThread()): Single<T> {
    return subscribeOn(worker).observeOn(mainThread)
}

fun Completable.schedulers(worker: Scheduler = Schedulers.io(), mainThread: Scheduler = AndroidSchedulers.mainThread()): Completable {
    return subscribeOn(worker).observeOn(mainThread)
}

fun <T> Flowable<T>.schedulers(worker: Scheduler = Schedulers.io(), mainThread: Scheduler = AndroidSchedulers.mainThread(), delayError: Boolean = false): Flowable<T> {
    return subscribeOn(worker).observeOn(mainThread, delayError)
}
