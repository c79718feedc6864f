package dssl.client.video.v2.render

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat

import dssl.client.video.v2.source.AudioFrameSource
import dssl.client.video.v2.source.Source

import java.nio.ByteBuffer

import timber.log.Timber

/**
 * Runs an audio render on its own thread: start() runs startActual() there until stop is set or it
 * returns. The decoded PCM goes to an AudioTrack that initTrack() opens on the audio session the
 * audio manager hands out.
 */
abstract class AbstractAudioRender(private val audioManager: AudioManager) : AudioRender {

    override val configuration = Render.Configuration()

    @Volatile
    override var delegate: AudioRenderDelegate? = null

    override var volume: Float = 1f
        set(value) {
            field = value
            // Set under trackLock so it cannot land on a track that initTrack or releaseTrack is
            // swapping. initTrack applies the stored value to each new track.
            synchronized(trackLock) { track?.setVolume(value) }
        }

    @Volatile
    protected var stop = true

    @Volatile
    protected var pause = false

    @Volatile
    private lateinit var source: Source<AudioFrameSource>

    private val trackLock = Any()
    private var track: AudioTrack? = null

    private var thread: Thread? = null
    private var closed = false

    protected fun getFrameSource(): AudioFrameSource = source.frameSource

    override fun isSourceSupported(source: Source<AudioFrameSource>): Boolean =
            source.format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true

    override fun setSource(source: Source<AudioFrameSource>) {
        this.source = source
    }

    @Synchronized
    override fun start(paused: Boolean) {
        if (closed) throw IllegalStateException("Render is closed")
        // A loop that ended by itself (a timeout, an error) may be started again.
        if (thread?.isAlive == true) return
        // Set before the thread starts, so startActual sees them from its first read.
        pause = paused
        stop = false
        thread = Thread({
            try {
                startActual()
            } catch (e: Exception) {
                Timber.e(e, "Audio render failed")
            } finally {
                // Frees the track however the loop ends, also when it throws.
                releaseTrack()
            }
        }, javaClass.simpleName).apply { start() }
    }

    @Synchronized
    override fun stop() {
        stop = true
        // Stopping the track wakes a write that waits for room in it.
        synchronized(trackLock) { track?.stop() }
        // Clearing thread lets start() run a new loop. A stop() called on the render thread itself
        // skips the join, which would never return.
        val thread = thread ?: return
        this.thread = null
        if (thread != Thread.currentThread()) thread.join()
    }

    override fun pause() {
        pause = true
        synchronized(trackLock) { track?.pause() }
    }

    override fun resume() {
        pause = false
        synchronized(trackLock) { track?.play() }
    }

    /**
     * Drops the audio that the track holds and has not played yet.
     */
    override fun flush() {
        synchronized(trackLock) {
            track?.run {
                pause()
                flush()
                // The outer pause is meant here, not AudioTrack.pause(). A flush while paused
                // leaves the track held.
                if (!this@AbstractAudioRender.pause) play()
            }
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // stop() joins the thread first, so closeActual never runs alongside the loop.
        stop()
        closed = true
        closeActual()
    }

    /**
     * Opens a track for PCM 16 bit of the format's sample rate and channel count, in place of the
     * previous one; it plays unless the render is paused.
     */
    protected fun initTrack(format: MediaFormat) {
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channelMask = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
            AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding)
        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        val audioFormat = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .setEncoding(encoding)
                .build()
        val newTrack = AudioTrack(attributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM,
                audioManager.generateAudioSessionId())
        // A track that failed to initialize never reaches the field, so it is released here.
        if (newTrack.state != AudioTrack.STATE_INITIALIZED) {
            newTrack.release()
            throw IllegalStateException("Audio track for $format is not initialized")
        }
        // The track is built outside the lock and only the swap holds it, so volume, pause and
        // flush wait no longer than that.
        synchronized(trackLock) {
            track?.release()
            track = newTrack
            newTrack.setVolume(volume)
            if (!pause) newTrack.play()
        }
    }

    /**
     * Writes the buffer's remaining bytes to the track; without a track they are dropped.
     */
    protected fun fillTrack(buffer: ByteBuffer) {
        // Read under the lock but written outside it, because a blocking write may wait. stop()
        // can then stop the track to wake the write.
        val track = synchronized(trackLock) { track } ?: return
        try {
            track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING)
        } catch (e: IllegalStateException) {
            Timber.w(e, "Audio track is gone")
        }
    }

    protected fun releaseTrack() {
        synchronized(trackLock) {
            track?.release()
            track = null
        }
    }

    /**
     * The render loop; it runs on the render thread until stop is set or it returns.
     */
    protected abstract fun startActual()

    /**
     * Releases what the render holds beyond one run; called once, after the thread has ended.
     */
    protected open fun closeActual() {
    }
}
