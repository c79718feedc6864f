/*
 * Decodes compressed video frames with a hardware MediaCodec that renders straight onto a Surface
 * built from the given SurfaceTexture. startActual repeatedly configures and starts the decoder,
 * then runs loop, which feeds input buffers from the frame source and releases output buffers to
 * the screen according to the playback mode. In DISCRETE mode the frames since the last key frame
 * are kept in gopCache and replayed by drainCached, ending with an end-of-stream marker, so only
 * the newest picture is shown. On a switch to STREAM, injectCached feeds that cache to the decoder
 * first, and pendingInjectedFrames keeps those outputs from being shown.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodec.BufferInfo
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import dssl.client.extensions.curried
import dssl.client.util.isFormatSupported
import dssl.client.video.v2.player.MediaPlayer.PlaybackMode
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource
import java.nio.ByteBuffer
import timber.log.Timber

class HwVideoRender(
    source: Source<VideoFrameSource>,
    surfaceTexture: SurfaceTexture,
    private var decoder: MediaCodec
) : AbstractVideoRender(surfaceTexture) {

    companion object {
        /**
         * Wait, in microseconds (10 ms), for every dequeue of an input or output buffer.
         */
        const val TIMEOUT_USEC = 10_000L

        /**
         * Both values are negative, so queueFrameDecode queues either one as an empty
         * end-of-stream buffer.
         */
        const val IGNORE_FRAME = -2
        const val END_OF_STREAM = -1
    }

    private val surface = Surface(surfaceTexture)
    /**
     * Set by setSource and passed to every decoder.configure call in startActual.
     */
    private lateinit var format: MediaFormat
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * Frames from the last key frame onward, with their bytes copied out of the codec buffers;
     * cleared on flush and on each new key frame in DISCRETE mode.
     */
    private var gopCache = mutableListOf<Frame>()
    /**
     * Keeps drainCached draining until an output buffer with the end-of-stream flag has triggered
     * a flush.
     */
    private var waitFullDrain = false

    /**
     * Written by updateConfiguration and read and cleared by the decoding loop, so it is volatile.
     */
    @Volatile
    private var injectCache = false
    /**
     * Counts injected frames whose output has not yet been dropped; STREAM mode skips that many
     * outputs before showing any.
     */
    private var pendingInjectedFrames = 0

    /**
     * Built by init after the decoder starts; it takes a filler that writes one frame into an
     * input buffer and returns its size, or a negative value for end of stream.
     */
    private lateinit var queueFrame: ((ByteBuffer) -> Int) -> Unit

    override val type = Render.Type.Hardware

    private var errorFunc: (IllegalStateException) -> Unit =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this::onError21 else this::onError16

    init {
        // Runs after the property initializers, so format is set before startActual can configure
        // the decoder.
        setSource(source)
    }

    /**
     * Any exception while probing the decoder counts as unsupported and is logged as a warning.
     */
    override fun isSourceSupported(source: Source<VideoFrameSource>): Boolean {
        return try {
            super.isSourceSupported(source) && decoder.isFormatSupported(source.format)
        } catch (e: Exception) {
            Timber.w(e)
            false
        }
    }

    override fun setSource(source: Source<VideoFrameSource>) {
        super.setSource(source)
        format = source.format
    }

    override fun updateConfiguration(playbackMode: PlaybackMode?, continueOnTimeout: Boolean?, skipTimeoutTracking: Boolean?) {
        val prev = configuration.playbackMode
        super.updateConfiguration(playbackMode, continueOnTimeout, skipTimeoutTracking)
        playbackMode?.let {
            // Returns from the whole method when the mode is unchanged, so the cache is injected
            // only on a real switch into STREAM.
            if (prev == playbackMode) return
            if (playbackMode == PlaybackMode.STREAM)
                injectCache = true
        }
    }

    /**
     * Each pass configures and starts the decoder, and the finally block stops it so the next pass
     * can configure it again; a break out of loop on a no-frames timeout therefore restarts
     * decoding unless stop is set.
     */
    override fun startActual() {
        while (!stop) {
            try {
                decoder.configure(format, surface, null, 0)
                decoder.start()
                resetNoFramesTimeout()
                loop()
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                try {
                    decoder.stop()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
            }
        }
    }


    override fun closeActual() {
        decoder.release()
        surface.release()
    }

    /**
     * The curried queueFrameDecode takes the buffer lookup first, then the frame filler.
     */
    private fun init() {
        val queueFrameData = this::queueFrameDecode.curried()
        queueFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            queueFrameData { index -> decoder.getInputBuffer(index)!! }
        } else {
            // The legacy input buffer array is only valid after start, which is why init runs at
            // the top of loop; each buffer is cleared before reuse.
            val inputBuffers: Array<ByteBuffer> = decoder.inputBuffers
            queueFrameData { index ->
                val buf: ByteBuffer = inputBuffers[index]
                buf.clear()
                buf
            }
        }
    }

    private fun loop() {
        init()

        loop@ while (!stop) {
            // Flushing drops everything queued in the decoder, so the cached frames are dropped
            // too.
            if (flushRequested) {
                decoder.flush()
                gopCache.clear()
                flushRequested = false
            }
            // While paused the loop spins without feeding or draining the decoder.
            if (pause) continue
            if (injectCache) {
                injectCache = false
                injectCached()
            }
            // In DISCRETE mode only the frame info is read here; drainCached reads the frame data
            // itself.
            val info = frameSource.getFrameInfo()
            if (info != null) {
                try {
                    delegate?.onFrameReceived()
                    resetNoFramesTimeout()
                    val size = info.size
                    if (sizeUpdated(size))
                        delegate?.onFrameSizeChanged(size)
                    when (configuration.playbackMode) {
                        PlaybackMode.IMPULSE,
                        PlaybackMode.STREAM -> queueFrame { frameSource.readFrame(it) }
                        PlaybackMode.DISCRETE -> {
                            if (info.isKey)
                                gopCache.clear()
                        }
                        else -> {}
                    }
                } catch (e: IllegalStateException) {
                    errorFunc.invoke(e)
                }
            } else if (isNoFramesTimeout) {
                delegate?.onNoFramesTimeout()
                if (configuration.continueOnTimeout)
                    continue
                else
                    break
            }
            val fastMode: (BufferInfo) -> Boolean
            when (configuration.playbackMode) {
                // IMPULSE shows the first non-empty output and then pauses, so each impulse shows
                // exactly one picture.
                PlaybackMode.IMPULSE -> fastMode = { bufferInfo ->
                    val show = bufferInfo.size > 0
                    if (show) pause()
                    show
                }
                PlaybackMode.STREAM -> fastMode = { bufferInfo ->
                    if (pendingInjectedFrames > 0) {
                        pendingInjectedFrames--
                        false
                    } else bufferInfo.size > 0
                }
                // DISCRETE bypasses the shared output handling; drainCached does its own draining
                // and returns only after the end-of-stream flush.
                PlaybackMode.DISCRETE -> {
                    if (info != null)
                        drainCached(info)
                    continue@loop
                }
                else -> continue@loop
            }
            try {
                var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (index < 0) continue
                // Rendering is allowed when not stopped and either not paused or in IMPULSE mode,
                // since IMPULSE must show the frame that pauses it.
                val forceRender = !stop && (!pause || configuration.playbackMode == PlaybackMode.IMPULSE)
                // While skipFramesCount is nonzero, each dequeued output is released unshown and
                // the count drops by one; with a count of 2, the next two outputs are skipped.
                val render = forceRender && fastMode.invoke(bufferInfo) && skipFramesCount == 0
                if (skipFramesCount != 0) --skipFramesCount
                decoder.releaseOutputBuffer(index, render)
                if (render) delegate?.onFrameDecoded()
                // The end-of-stream flag puts the decoder back into a state that accepts input
                // again.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    decoder.flush()
                    waitFullDrain = false
                }
            } catch (e: IllegalStateException) {
                errorFunc.invoke(e)
                throw e
            }
        }
    }

    // Re-feeds the cached GOP from its key frame, then the current frame, then an end-of-stream marker,
    // and drains the decoder until the end of stream is reached.
    private fun drainCached(lastFrameInfo: VideoFrameSource.Info) {
        waitFullDrain = true
        var actionNum = 0
        val size = gopCache.size
        // actionNum becomes the index of the first cached key frame, or size when the cache has
        // none.
        while (actionNum < size) if (gopCache[actionNum].isKey) break else actionNum++
        val unfilledGop = (actionNum < size) || lastFrameInfo.isKey
        var drained = 0
        while (waitFullDrain && !stop) {
            when {
                actionNum < size -> {
                    // actionNum advances inside the filler because queueFrame skips the filler
                    // when no input buffer is free, so the same frame is retried on the next pass.
                    queueFrame {
                        val frame = gopCache[actionNum]
                        it.rewind()
                        it.put(frame.data)
                        actionNum++
                        frame.data.size
                    }
                }
                actionNum == size -> {
                    queueFrame {
                        actionNum++
                        if (!unfilledGop) {
                            frameSource.readFrame(it)
                            IGNORE_FRAME
                        } else {
                            val result = frameSource.readFrame(it)
                            it.rewind()
                            // After readFrame the buffer is rewound so Frame copies the bytes from
                            // the start.
                            gopCache.add(Frame(it, result, lastFrameInfo.isKey))
                            result
                        }
                    }
                }
                (actionNum == size + 1) && unfilledGop -> {
                    queueFrame {
                        actionNum++
                        END_OF_STREAM
                    }
                }
            }
            try {
                var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (index < 0) continue
                val forceRender = !stop && (!pause || configuration.playbackMode == PlaybackMode.IMPULSE)
                // Only outputs from the size-th one onward are shown; with three cached frames
                // plus the current one, outputs one and two are dropped and output three onward
                // may be shown.
                val render = forceRender && ((++drained >= size) && (bufferInfo.size > 0)) && unfilledGop && skipFramesCount == 0
                if (skipFramesCount != 0) --skipFramesCount
                decoder.releaseOutputBuffer(index, render)
                if (render) delegate?.onFrameDecoded()
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    decoder.flush()
                    waitFullDrain = false
                }
            } catch (e: IllegalStateException) {
                errorFunc.invoke(e)
                throw e
            }
        }
    }

    /**
     * Feeds the cached frames into the decoder without showing them, so STREAM decoding can go on
     * from the current position.
     */
    private fun injectCached() {
        if (gopCache.isEmpty()) return
        // Leading frames before the first key frame are dropped because the decoder cannot start
        // from them.
        while (!gopCache.first().isKey) gopCache.removeAt(0)
        while (gopCache.isNotEmpty() && !stop) {
            queueFrame {
                val frame = gopCache.removeAt(0)
                // Counted only when the filler runs, which is when a frame has actually been
                // placed in an input buffer.
                ++pendingInjectedFrames
                frame.data.let { data ->
                    it.rewind()
                    it.put(data)
                    data.size
                }
            }
            try {
                var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (index >= 0) {
                    val forceRender = !stop && (!pause || configuration.playbackMode == PlaybackMode.IMPULSE)
                    // Every output drained here is released unshown, and it is taken off the
                    // pending count only when rendering is allowed.
                    if (forceRender) pendingInjectedFrames--
                    if (skipFramesCount != 0) --skipFramesCount
                    decoder.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decoder.flush()
                        waitFullDrain = false
                    }
                }
            } catch (e: IllegalStateException) {
                errorFunc.invoke(e)
            }
        }
    }

    /**
     * On API 21 and later a CodecException also carries diagnostic info, which is logged before
     * the message.
     */
    private fun onError21(e: IllegalStateException) {
        if (e is MediaCodec.CodecException) Timber.e(e.diagnosticInfo)
        Timber.e(e.message)
    }

    private fun onError16(e: IllegalStateException) {
        Timber.e(e.message)
    }

    private inline fun render(
        showFrame: (BufferInfo) -> Boolean) {
        try {
            var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
            if (index >= 0) {
                val forceRender = !stop && (!pause || configuration.playbackMode == PlaybackMode.IMPULSE)
                val render =  forceRender && showFrame.invoke(bufferInfo) && skipFramesCount == 0
                if (skipFramesCount != 0) --skipFramesCount
                decoder.releaseOutputBuffer(index, render)
                if (render) delegate?.onFrameDecoded()
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    decoder.flush()
                    waitFullDrain = false
                }
            }
        } catch (e: IllegalStateException) {
            errorFunc.invoke(e)
        }
    }

    /**
     * When no input buffer frees up within the timeout, nothing is queued and the filler is never
     * called.
     */
    private inline fun queueFrameDecode(
        buffer: (index: Int) -> ByteBuffer,
        fillFrame: (ByteBuffer) -> Int) {
        val index = decoder.dequeueInputBuffer(TIMEOUT_USEC)
        if (index >= 0) {
            val inputBuf = buffer.invoke(index)
            val frameSize = fillFrame.invoke(inputBuf)
            // A negative frame size is queued as a zero-length buffer flagged end of stream; every
            // buffer gets presentation time 0.
            val eos = frameSize < 0
            decoder.queueInputBuffer(index, 0, if (eos) 0 else frameSize, 0, if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        }
    }

    /**
     * Copies size bytes from the buffer's current position and advances it, so a result of 1200
     * keeps bytes 0 to 1199 after a rewind.
     */
    class Frame(buffer: ByteBuffer, size: Int, val isKey: Boolean) {
        val data = ByteArray(size).also {
            buffer.get(it, 0, size)
        }
    }
}
