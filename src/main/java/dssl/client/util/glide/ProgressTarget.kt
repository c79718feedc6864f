/*
 * Wraps a Glide target and also acts as its request listener and download progress listener,
 * turning those callbacks into connecting, downloading, downloaded, complete and error hooks for
 * subclasses. start registers this object with ProgressGlideModule under the model's string form,
 * and cleanup unregisters it. The isLoading flag keeps both calls idempotent and gates progress
 * reports.
 */
package dssl.client.util.glide

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

abstract class ProgressTarget<T, Z>(
        target: Target<Z>,
        var model: T? = null
): WrappingTarget<Z>(target),
        RequestListener<Z>,
        ProgressGlideModule.ProgressListener {

    private var isLoading = false

    protected abstract fun onConnecting()
    protected abstract fun onError(t: Throwable?)
    protected abstract fun onDownloading(bytesRead: Long, expectedLength: Long)
    protected abstract fun onComplete()
    protected abstract fun onDownloaded()

    /**
     * A null model yields the string "null" through Kotlin's nullable toString.
     */
    protected fun toUrlString(model: T?): String = model.toString()

    override val granularityPercentage: Float = 1.0F

    override fun onProgress(bytesRead: Long, expectedLength: Long) {
        if (!isLoading) {
            return
        }
        // Reaching the expected length counts as downloaded. For example, 500 of 1000 reports
        // downloading, and 1000 of 1000 reports downloaded.
        if (bytesRead < expectedLength) {
            onDownloading(bytesRead, expectedLength)
        } else {
            onDownloaded()
        }
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        super.onLoadStarted(placeholder)
        start()
        onConnecting()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        cleanup()
        super.onLoadCleared(placeholder)
    }

    override fun onResourceReady(resource: Z, model: Any, target: Target<Z>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // Only a result for the tracked model ends tracking; a result for another model restarts
        // tracking when a model is set and nothing is loading.
        if (model == this.model) {
            cleanup()
            onComplete()
        } else if (this.model != null && !isLoading) {
            start()
            onConnecting()
        }
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Z>, isFirstResource: Boolean): Boolean {
        if (model == this.model) {
            cleanup()
            onError(e)
        }
        return false
    }

    private fun start() {
        if (isLoading) return
        isLoading = true
        ProgressGlideModule.expect(toUrlString(model), this)
    }

    private fun cleanup() {
        if (!isLoading) {
            return
        }
        isLoading = false
        ProgressGlideModule.forget(toUrlString(model))
    }
}
