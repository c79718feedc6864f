/*
 * Repeatedly requests single JPEG images on an IO coroutine and passes each one to addFrame,
 * pacing the requests by an interval read from the URI query. startDownload launches the loop, and
 * close cancels it before the parent's close. The interval also sets maxBufferSize.
 */
package dssl.client.video.v2.source

import android.net.Uri

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import retrofit2.HttpException

import timber.log.Timber

internal class RapidFireJpegSource(
    uri: Uri
) : JpegSource(uri) {
    /**
     * getInterval throws if the URI has no query or if non-digits follow the first digit. A value
     * of 0 falls back to 40 ms, so the divisions below never see zero.
     */
    private val interval = uri.getInterval().run {
        if (this == 0L) {
            TIME_INTERVAL_25_FPS
        } else {
            this
        }
    }

    /**
     * Holds one second's worth of frames: 40 ms gives 1000 / 40 = 25, 200 ms gives 5, and any
     * interval above 1000 ms uses the default of 5.
     */
    override var maxBufferSize =
        if (interval <= 1000) {
            (1000 / interval).toInt() // count of frames per second
        } else {
            JPEG_DEFAULT_MAX_BUFFER_SIZE
        }

    private var loadFrameJob: Job? = null

    override fun startDownload() {
        loadFrameJob = GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val startTime = System.currentTimeMillis()
                    val image = streamApi.getJpegFrame(token)
                    addFrame(image.bytes(), image.contentLength().toInt())
                    val spendTime = System.currentTimeMillis() - startTime
                    // Subtracting the request time keeps frame starts one interval apart. With a
                    // 40 ms interval and a 15 ms request the loop waits 25 ms, and a request
                    // longer than the interval gets no wait.
                    val pauseTime = interval - spendTime

                    if (pauseTime > 0) {
                        delay(pauseTime)
                    }
                } catch (e1: HttpException) {
                    Timber.w("Error receiving frame: %s", e1.message())
                    errorPublisher.onNext(e1)
                } catch (e2: IOException) {
                    Timber.w(e2, "Error while receiving frame")
                    errorPublisher.onNext(e2)
                } catch (e: RuntimeException) {
                    // Cancellation is rethrown so close can end the loop. Other runtime errors are
                    // logged and the loop goes on.
                    e.takeIf { it is CancellationException }?.let { throw it }
                    Timber.w(e, "Error while receiving frame")
                }
            }
        }
    }

    override fun close() {
        loadFrameJob?.cancel()
        super.close()
    }

    // the interval is taken from the query, starting at its first digit
    private fun Uri.getInterval(): Long =
        query!!.dropWhile { !Character.isDigit(it) }.toLong()

    companion object {
        const val JPEG_DEFAULT_MAX_BUFFER_SIZE = 5 //buffer size used when the interval exceeds one second
        const val TIME_INTERVAL_25_FPS = 40L //time interval for 25 fps
    }
}
