/*
 * Base for the Glide fetchers that load channel thumbnails as ByteBuffers. A subclass starts its
 * download as a coroutine and stores it in loadingJob, so that cancel() can stop it. The subclass
 * also passes getExceptionHandler into that coroutine, which turns any uncaught error into a Glide
 * load failure.
 */
package dssl.client.data.thumbnail

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.DataFetcher.DataCallback

import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job

import timber.log.Timber

abstract class ChannelDataFetcher : DataFetcher<ByteBuffer> {
    protected var loadingJob: Job? = null

    override fun getDataClass(): Class<ByteBuffer> {
        return ByteBuffer::class.java
    }

    override fun getDataSource(): DataSource {
        // REMOTE tells Glide the bytes came over the network, which Glide's disk cache strategy
        // takes into account.
        return DataSource.REMOTE
    }

    /**
     * Nothing is held open between loads, so there is nothing to release.
     */
    override fun cleanup() {}

    override fun cancel() {
        loadingJob?.cancel()
    }

    protected fun getExceptionHandler(callback: DataCallback<in ByteBuffer>): CoroutineExceptionHandler =
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                    CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    // Cancellation from cancel() is not reported as a failure. Glide asked for it,
                    // so only real errors reach onLoadFailed.
                    if (exception !is CancellationException) {
                        Timber.i(exception, "Failed to download thumbnail")
                        callback.onLoadFailed(Exception(exception))
                    }
                }
            }
}
