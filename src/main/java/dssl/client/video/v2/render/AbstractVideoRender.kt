package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.SystemClock

import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource

import timber.log.Timber

/**
 * Runs a video render on its own thread: start() runs setup(), then startActual() until stop is
 * set or it returns, then cleanup(), all on that thread; close() stops the thread and then calls
 * closeActual().
 */
abstract class AbstractVideoRender(protected val surfaceTexture: SurfaceTexture) : VideoRender {

    companion object {
        /**
         * Milliseconds without a frame before onNoFramesTimeout. Longer than any frame interval
         * the live streams are asked for while tracking is on (the presenter turns it off from
         * 3000 ms).
         */
        const val NO_FRAMES_TIMEOUT = 5000L
    }

    override val configuration = Render.Configuration()

    @Volatile
    override var delegate: VideoRenderDelegate? = null

    @Volatile
    protected var stop = true

    @Volatile
    protected var pause = false

    @Volatile
    protected var flushRequested = false

    @Volatile
    protected var skipFramesCount = 0

    /**
     * The size of the last frame, zero until the first frame after start().
     */
    protected var frameSize = FrameSize()
        private set

    @Volatile
    private lateinit var source: Source<VideoFrameSource>

    protected val frameSource: VideoFrameSource
        get() = source.frameSource

    @Volatile
    private var lastFrameTime = 0L

    private var thread: Thread? = null
    private var closed = false

    /**
     * True once NO_FRAMES_TIMEOUT has passed since the last frame or the last timeout; reading it
     * as true starts the next period, so a render that goes on waiting reports once a period.
     */
    protected val isNoFramesTimeout: Boolean
        get() {
            if (configuration.skipTimeoutTracking) return false
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime keeps counting through deep sleep, so time asleep counts as time
            // without frames.
            if (now - lastFrameTime < NO_FRAMES_TIMEOUT) return false
            lastFrameTime = now
            return true
        }

    protected fun resetNoFramesTimeout() {
        lastFrameTime = SystemClock.elapsedRealtime()
    }

    /**
     * Stores the size and tells whether it differs from the previous frame's.
     */
    protected fun sizeUpdated(size: FrameSize): Boolean {
        if (size == frameSize) return false
        frameSize = size
        return true
    }

    override fun isSourceSupported(source: Source<VideoFrameSource>): Boolean =
            source.format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true

    override fun setSource(source: Source<VideoFrameSource>) {
        // Validated first, so a rejected source never replaces the current one.
        validateSource(source)
        this.source = source
    }

    /**
     * Throws when the render cannot draw from the source; it may prepare the source for reading.
     */
    protected open fun validateSource(source: Source<VideoFrameSource>) {
    }

    @Synchronized
    override fun start(paused: Boolean) {
        if (closed) throw IllegalStateException("Render is closed")
        // A loop that ended by itself (a timeout, an error) may be started again.
        if (thread?.isAlive == true) return
        pause = paused
        stop = false
        // A flush asked before this start is dropped.
        flushRequested = false
        // The new thread draws on a new context, so the first frame counts as a size change.
        frameSize = FrameSize()
        // The timeout counts from this start, not from a frame of an earlier run.
        resetNoFramesTimeout()
        thread = Thread({
            try {
                setup()
                startActual()
            } catch (e: Exception) {
                Timber.e(e, "Video render failed")
            } finally {
                // A separate try, so a cleanup failure is logged and does not escape the thread.
                try {
                    cleanup()
                } catch (e: Exception) {
                    Timber.e(e, "Video render cleanup failed")
                }
            }
        }, javaClass.simpleName).apply { start() }
    }

    @Synchronized
    override fun stop() {
        stop = true
        val thread = thread ?: return
        // Clearing thread lets start() run a new loop. Joining is skipped on the render thread
        // itself, where it would never return.
        this.thread = null
        if (thread != Thread.currentThread()) thread.join()
    }

    /**
     * Only sets a flag; the loop reads it on its own thread.
     */
    override fun pause() {
        pause = true
    }

    override fun resume() {
        pause = false
    }

    override fun flush() {
        flushRequested = true
    }

    override fun skipFrames(count: Int) {
        // Replaces any count not yet used up rather than adding to it.
        skipFramesCount = count
    }

    @Synchronized
    override fun close() {
        if (closed) return
        stop()
        // Set after stop(), so start() is refused from here on and closeActual runs once.
        closed = true
        closeActual()
    }

    /**
     * Runs on the render thread before startActual().
     */
    protected open fun setup() {
    }

    /**
     * The render loop; it runs on the render thread until stop is set or it returns.
     */
    protected abstract fun startActual()

    /**
     * Runs on the render thread after startActual(), also when it failed.
     */
    protected open fun cleanup() {
    }

    /**
     * Releases what the render holds beyond one run; called once, after the thread has ended.
     */
    protected open fun closeActual() {
    }
}
