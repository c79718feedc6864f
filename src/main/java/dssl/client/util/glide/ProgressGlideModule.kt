/*
 * Routes every GlideUrl load through an OkHttp client whose network interceptor wraps each
 * response body in a byte-counting source. A caller registers a listener with expect() under the
 * url string the request uses, and calls forget() afterwards, which also clears that url's
 * throttle state. Counts flow from the wrapped source into update(), which throttles them by the
 * listener's granularity and posts them to the main thread. Fetcher runs the call on the thread
 * that calls loadData and closes the body in cleanup().
 */
package dssl.client.util.glide

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.LibraryGlideModule
import com.bumptech.glide.util.ContentLengthInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Loads network images through OkHttp and reports the download progress of each url that a
 * [ProgressListener] expects, on the main thread.
 */
class ProgressGlideModule : LibraryGlideModule() {

    interface ProgressListener {
        /**
         * bytesRead is cumulative, and at the end both arguments equal the total read. Without a
         * positive expected length, only that final report arrives.
         */
        fun onProgress(bytesRead: Long, expectedLength: Long)

        /**
         * Smallest step, in percent of the expected length, between two progress reports.
         */
        val granularityPercentage: Float
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                // A response without a body passes through unwrapped and reports nothing.
                val body = response.body() ?: return@addNetworkInterceptor response
                response.newBuilder()
                    .body(ProgressResponseBody(request.url().toString(), body))
                    .build()
            }
            .build()
        // replace drops the loaders registered for GlideUrl to InputStream, so every such load
        // goes through this client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, UrlLoader.Factory(client))
    }

    companion object {
        /**
         * Uses concurrent maps because expect() and forget() run on callers' threads while
         * update() runs on the threads reading response bodies.
         */
        private val listeners = ConcurrentHashMap<String, ProgressListener>()
        private val reportedPercentages = ConcurrentHashMap<String, Float>()
        private val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun expect(url: String, listener: ProgressListener) {
            listeners[url] = listener
        }

        @JvmStatic
        fun forget(url: String) {
            listeners.remove(url)
            // Dropping the stored percentage lets a later load of the same url report from its
            // first step again.
            reportedPercentages.remove(url)
        }

        /**
         * Reports the end of a download, and a step of progress once it is at least the
         * listener's granularity past the last one reported.
         */
        private fun update(url: String, bytesRead: Long, expectedLength: Long, done: Boolean) {
            val listener = listeners[url] ?: return
            if (!done) {
                // An unknown length (-1) or a zero length gives no percentage. Intermediate steps
                // are skipped, which also avoids dividing by zero.
                if (expectedLength <= 0) return
                // For example, 30000 of 120000 bytes gives 25. With a granularity of 5, the next
                // report comes at 30 or more.
                val percentage = 100f * bytesRead / expectedLength
                val last = reportedPercentages[url]
                // The first step of a url always reports, since no percentage is stored for it
                // yet.
                if (last != null && percentage - last < listener.granularityPercentage) return
                reportedPercentages[url] = percentage
            }
            // The end report skips the throttle. The values are captured, so the main thread sees
            // this step and not a later one.
            mainHandler.post { listener.onProgress(bytesRead, expectedLength) }
        }
    }

    private class ProgressResponseBody(private val url: String, private val body: ResponseBody) : ResponseBody() {

        /**
         * Lazy, so the wrapped body's source is opened once and every caller of source() reads the
         * same counting stream.
         */
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var totalRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read == -1L) {
                        // At the end the whole body is read, whatever length was announced
                        update(url, totalRead, totalRead, true)
                    } else {
                        totalRead += read
                        update(url, totalRead, body.contentLength(), false)
                    }
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }

    private class UrlLoader(private val client: OkHttpClient) : ModelLoader<GlideUrl, InputStream> {

        override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> =
            ModelLoader.LoadData(model, Fetcher(client, model))

        override fun handles(model: GlideUrl): Boolean = true

        class Factory(private val client: OkHttpClient) : ModelLoaderFactory<GlideUrl, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> = UrlLoader(client)

            override fun teardown() = Unit
        }
    }

    private class Fetcher(private val client: OkHttpClient, private val url: GlideUrl) : DataFetcher<InputStream> {
        /**
         * Volatile because cancel() can come from another thread while loadData() blocks in
         * execute().
         */
        @Volatile
        private var call: Call? = null
        private var body: ResponseBody? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val builder = Request.Builder().url(url.toStringUrl())
            for ((name, value) in url.headers) builder.addHeader(name, value)
            // The call is stored before it runs so that cancel() can reach it mid-request. Before
            // loadData(), cancel() does nothing.
            val call = client.newCall(builder.build()).also { this.call = it }
            try {
                val response = call.execute()
                val responseBody = response.body()
                body = responseBody
                // A non-success code or a missing body fails with the status message and code. The
                // body is still kept, so cleanup() closes it.
                if (!response.isSuccessful || responseBody == null) {
                    callback.onLoadFailed(HttpException(response.message(), response.code()))
                    return
                }
                // The stream checks the bytes read against the declared length. It reads through
                // ProgressResponseBody, so consuming it drives the progress reports.
                callback.onDataReady(ContentLengthInputStream.obtain(responseBody.byteStream(), responseBody.contentLength()))
            } catch (e: IOException) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            body?.close()
        }

        override fun cancel() {
            call?.cancel()
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
