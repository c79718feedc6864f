/*
 * Base for video sources that download JPEG images over HTTP and hand them out one frame at a
 * time. Subclasses fetch images in startDownload and pass each one to addFrame. addFrame reads
 * only the image bounds, queues the frame with a wall-clock timestamp and publishes its size.
 * Consumers call getFrameInfo to take the oldest queued frame as current, then call readFrame to
 * copy it out. The first download error fails the size stream unless the source is already closed.
 */
package dssl.client.video.v2.source

import android.graphics.BitmapFactory
import android.net.Uri

import dssl.client.network.TrassirApi
import dssl.client.network.VideoStreamService
import dssl.client.video.v2.FrameSize

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import retrofit2.HttpException

import timber.log.Timber

abstract class JpegSource(uri: Uri) : VideoFrameSource {

    protected val url: String = "${uri.scheme}://${uri.authority}/"
    /**
     * Everything after the leading slash of the path, so /abc gives abc; a URI with no path throws
     * here.
     */
    protected var token: String = uri.path!!.substring(1)
    protected val streamApi: VideoStreamService = TrassirApi.getVideoStreamApi(url)

    override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    val sizeUpdates: Observable<FrameSize>
        get() = sizeSource.distinctUntilChanged()

    /**
     * Returns 0 when getFrameInfo has not taken a frame; otherwise copies the whole frame, which
     * needs that many bytes remaining in buffer, and clears the current frame so it is read only
     * once.
     */
    override fun readFrame(buffer: ByteBuffer): Int = frameLock.withLock {
        currentFrame?.let {
            currentFrame = null
            it.data.also { data -> buffer.put(data) }.size
        } ?: 0
    }

    /**
     * Keeps returning the same frame's info until readFrame consumes it.
     */
    override fun getFrameInfo(): VideoFrameSource.Info? = frameLock.withLock {
        if (currentFrame == null)
            currentFrame = synchronized(frameBuffer) {
                if (frameBuffer.isNotEmpty()) frameBuffer.removeAt(0) else null
            }
        currentFrame?.info
    }

    override fun close() {
        // Shares this lock with the init block so completion and the first error cannot interleave
        // on the subject.
        synchronized(sizeSource) {
            sizeSource.onComplete()
        }
        frameBuffer.clear()
    }

    override fun clear() {
        frameBuffer.clear()
    }

    abstract fun startDownload()

    protected fun addFrame(frameBytes: ByteArray, size: Int) {
        // Only the header is parsed, not the pixels; a frame whose bounds come out non-positive is
        // dropped and publishes no size.
        BitmapFactory.decodeByteArray(frameBytes, 0, size, JPEG_INFO)
        val sz = FrameSize(JPEG_INFO.outWidth, JPEG_INFO.outHeight)
        if (sz.isValid) {
            synchronized(frameBuffer) {
                // When the queue is full the oldest frame is dropped, keeping the newest ones;
                // milliseconds times 1000 turns 1,500 ms into 1,500,000 µs.
                if (frameBuffer.size == maxBufferSize)
                    frameBuffer.removeAt(0)
                // presentation time in microseconds
                frameBuffer.add(Frame(frameBytes, System.currentTimeMillis() * 1000, sz))
            }
            sizeSource.onNext(sz)
        }
    }

    /**
     * HTTP and IO failures are logged and published as errors, other runtime exceptions are only
     * logged, and CancellationException is rethrown to the caller.
     */
    protected inline fun wrapCatched(block: () -> Unit) {
        try {
            block()
        } catch (e: HttpException) {
            Timber.w("Error receiving frame: %s", e.message())
            errorPublisher.onNext(e)
        } catch (e: IOException) {
            Timber.w(e, "Error while receiving frame")
            errorPublisher.onNext(e)
        } catch (e: RuntimeException) {
            if (e is CancellationException) throw e
            Timber.w(e, "Error while receiving frame")
        }
    }


    protected abstract var maxBufferSize: Int

    private var currentFrame: Frame? = null
    protected val errorPublisher = PublishSubject.create<Throwable>()
    private val sizeSource = BehaviorSubject.create<FrameSize>()
    private val frameBuffer = Collections.synchronizedList(LinkedList<Frame>())
    private val frameLock = ReentrantLock()

    private val FrameSize.isValid: Boolean get() = width > 0 && height > 0

    private val JPEG_INFO: BitmapFactory.Options = BitmapFactory.Options().also {
        it.inJustDecodeBounds = true
    }

    /**
     * Runs after the fields above are set, so errorPublisher exists here; only the first error is
     * forwarded, and it is skipped once close has completed the subject.
     */
    init {
        errorEvents
            .firstElement()
            .subscribeBy(onSuccess = {
                synchronized(sizeSource) {
                    if (!sizeSource.hasComplete())
                        sizeSource.onError(it)
                }
            })
    }

    private class Frame(val data: ByteArray, presentationTime: Long, size: FrameSize) {
        val info = VideoFrameSource.Info(data.size, presentationTime, size)
    }
}
