/*
 * Plays a video stream, with optional audio, from an RTSP or HTTP URI onto a SurfaceTexture, and
 * can swap the stream while playing. The Factory companion builds a MediaSource from a Config and
 * picks a hardware or software video render for its format. It also wraps the source's audio in an
 * audio render, which is delivered later on an IO thread. The player then drives both renders
 * through play, pause, resume, stop and close, and turns the renders' delegate callbacks into
 * Event values on a serialized subject. changeConfig runs one render swap at a time in the
 * player's coroutine scope, keeping a render when it supports the new source and replacing it
 * otherwise; the audio render field is written from RxJava threads, so every read or write of it
 * goes through audioRenderLock.
 */
package dssl.client.video.v2.player

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri

import dssl.client.util.getHwCodec
import dssl.client.util.bytebufferpool.DirectByteBufferPool
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.render.AudioRender
import dssl.client.video.v2.render.AudioRenderDelegate
import dssl.client.video.v2.render.HwAudioRender
import dssl.client.video.v2.render.HwVideoRender
import dssl.client.video.v2.render.JpegSoftRender
import dssl.client.video.v2.render.Render
import dssl.client.video.v2.render.VideoRender
import dssl.client.video.v2.render.VideoRenderDelegate
import dssl.client.video.v2.render.YuvSoftRender
import dssl.client.video.v2.source.AudioFrameSource
import dssl.client.video.v2.source.HttpMediaSource
import dssl.client.video.v2.source.MediaSource
import dssl.client.video.v2.source.RtspMediaSource
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.rx2.rxCompletable

import timber.log.Timber

class MediaPlayer @JvmOverloads constructor(
        private val surfaceTexture: SurfaceTexture,
        private val audioManager: AudioManager,
        private var mediaSource: MediaSource,
        private var videoRender: VideoRender,
        audioRenderSupplier: Maybe<out AudioRender> = Maybe.empty()
) : Player, VideoRenderDelegate, AudioRenderDelegate, CoroutineScope {

    enum class PlaybackMode {

        STREAM,
        DISCRETE,
        IMPULSE;

    }

    enum class PlayState {

        STOPPED,
        PAUSED,
        PLAYING

    }

    /**
     * With hardwareAccelerated false, the factory passes useSoft to createVideoRender, so no
     * hardware codec is tried; creationTimeout bounds source creation in milliseconds.
     */
    data class Config @JvmOverloads constructor(val uri: Uri,
                      val withAudio: Boolean = false,
                      val creationTimeout: Long = Type.DEFAULT_CREATION_TIMEOUT,
                      val hardwareAccelerated: Boolean = true) {

        companion object Type {

            /**
             * Compared with the KEY_MIME of the video format to choose a software render when no
             * hardware codec is used.
             */
            const val MIME_TYPE_MJPEG = "video/mjpg"
            const val MIME_TYPE_H264 = "video/avc"

            /** Milliseconds */
            const val DEFAULT_CREATION_TIMEOUT: Long = 30000

        }

    }

    /**
     * Sent through events; FirstFrameReceived, FirstFrameDecoded and AudioAvailable are each sent
     * once until the flag guarding them is cleared, while SizeChange and NoSignal may repeat.
     */
    sealed class Event {

        data class SizeChange(val size: FrameSize) : Event()

        object NoSignal : Event()
        object AudioAvailable : Event()
        object Connected : Event()
        object FirstFrameReceived : Event()
        object FirstFrameDecoded : Event()

    }

    companion object Factory {

        /**
         * Shared by every YuvSoftRender the factory creates, across all players.
         */
        private val directBufferPool = DirectByteBufferPool()

        /**
         * Builds the source, then the video render inside map. If either step throws, whatever was
         * opened is closed before the error goes downstream, so a failed Single leaves no source
         * or render open. The audio render is only described here as a Maybe and is created once
         * the player's constructor subscribes to it.
         */
        fun playerWithConfig(config: Config, surfaceTexture: SurfaceTexture,
                             audioManager: AudioManager): Single<MediaPlayer> =
                createSource(config)
                        .map { source ->
                            /* If video render will be created */
                            var videoRender: VideoRender? = null
                            try {
                                videoRender = createVideoRender(source.video, surfaceTexture, !config.hardwareAccelerated)
                                val audioRenderObservable = source.audio
                                        .map { HwAudioRender(it, audioManager) }
                                val player = MediaPlayer(surfaceTexture, audioManager, source, videoRender, audioRenderObservable)

                                // Set after construction; getBestSuitableVideoRender reads it
                                // later to decide whether a swap may move from a software render
                                // to a hardware one.
                                player.hardwareAccelerated = config.hardwareAccelerated

                                player
                            } catch (throwable: Exception) {
                                videoRender?.close()
                                source.close()
                                throw throwable
                            }
                        }

        /**
         * Only the "rtsp" and "http" schemes are accepted; any other, including a null scheme,
         * yields an error Single. The timeout fails the Single if the source isn't created within
         * creationTimeout milliseconds, 30000 by default.
         */
        private fun createSource(config: Config): Single<out MediaSource> =
                when (config.uri.scheme) {
                    "rtsp" -> RtspMediaSource.create(config.uri, config.withAudio)
                    "http" -> HttpMediaSource.create(config.uri, config.withAudio)
                    else -> Single.error(IllegalArgumentException("Unknown URI scheme"))
                }.timeout(config.creationTimeout, TimeUnit.MILLISECONDS)

        /**
         * Tries a hardware codec first unless useSoft is set. With no codec it falls back by MIME
         * type: "video/avc" gives a YuvSoftRender, "video/mjpg" gives a JpegSoftRender, and any
         * other type throws IllegalArgumentException.
         */
        internal fun createVideoRender(source: Source<VideoFrameSource>,
                                       surfaceTexture: SurfaceTexture,
                                       useSoft: Boolean = false): VideoRender {
            val format = source.format

            val codec = if (!useSoft) {
                getHwCodec(format, surfaceTexture)
            } else null

            return if (codec != null) {
                HwVideoRender(source, surfaceTexture, codec)
            } else {
                when (val mime = format.getString(MediaFormat.KEY_MIME)) {
                    MediaPlayer.Config.MIME_TYPE_H264 -> YuvSoftRender(source, surfaceTexture, directBufferPool)
                    MediaPlayer.Config.MIME_TYPE_MJPEG -> JpegSoftRender(source, surfaceTexture)
                    else -> throw IllegalArgumentException("Unsupported mime type $mime")
                }
            }
        }

    }

    /**
     * Kept in step with the render's skipTimeoutTracking, and checked again in onNoFramesTimeout,
     * so turning it off both stops tracking and suppresses NoSignal.
     */
    var registerFrameTimeout: Boolean = true
        set(value) {
            field = value
            videoRender.updateConfiguration(skipTimeoutTracking = !value)
        }

    val uri: Uri
        get() = mediaSource.uri

    /**
     * Not stored in the player: it lives in the current video render's configuration, which is why
     * a render swap copies it onto the new render.
     */
    var playbackMode: PlaybackMode
        get() = videoRender.configuration.playbackMode
        set(value) = videoRender.updateConfiguration(playbackMode = value)

    /**
     * Changed only by play, pause, resume and stop; a render swap goes through pause and resume,
     * so it changes this too.
     */
    var playState: PlayState = PlayState.STOPPED
        private set

    /**
     * Null until the audio supplier delivers a render, while a swap waits for the new audio
     * source, or when the source has no audio.
     */
    private var audioRender: AudioRender? = null
    private val audioRenderLock = ReentrantLock()

    /**
     * Subscription that delivers the next audio render; changeConfig disposes it before each swap,
     * and setBestSuitableAudioRenderAsync replaces it.
     */
    private var audioRenderPipe: Disposable

    /**
     * These guard the one-time events: play clears the audio and decoded flags, while stop and
     * setupBestSuitableRenders clear all three.
     */
    private var firstAudioArrived: Boolean = false
    private var firstFrameReceived: Boolean = false
    private var firstFrameDecoded: Boolean = false

    /**
     * While muted, the audio render stays paused, so pause and resume leave it alone and unmute
     * resumes it only when playing.
     */
    private var isMuted: Boolean = false
    /**
     * Volatile because the render callbacks that read it may run on threads other than the one
     * calling the setter.
     */
    @Volatile
    private var frameCallbackEnabled: Boolean = true
    internal var hardwareAccelerated: Boolean = true

    /**
     * Serialized because the video and audio render callbacks can call onNext concurrently; as a
     * PublishSubject it keeps nothing, so subscribers see only events sent after they subscribe.
     */
    private val playerEvents: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    /**
     * Deferred of the last started swap; changeConfig cancels and joins it before starting the
     * next one.
     */
    internal var setupRendersJob: Job? = null

    /**
     * Parent of every coroutine launched in this scope; close cancels it, which also cancels a
     * pending swap.
     */
    internal val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    /**
     * The audio supplier is subscribed at once on an IO thread; if its render arrives after play,
     * setNewAudioRender starts it to match the current state.
     */
    init {
        videoRender.delegate = this
        audioRenderPipe = audioRenderSupplier
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Timber.w(it, "Can't create audio") },
                        onSuccess = ::setNewAudioRender
                )
    }

    /**
     * Acts only from STOPPED; a paused player needs resume instead. An audio render already
     * present is started with isMuted, and one that arrives later is started by setNewAudioRender.
     */
    override fun play() {
        Timber.d("Player -> play $playState")
        if (playState == PlayState.STOPPED) {
            firstFrameDecoded = false
            firstAudioArrived = false

            videoRender.start()
            audioRenderLock.withLock {
                audioRender?.start(isMuted)
            }

            playState = PlayState.PLAYING

            Timber.d("Player <- play $playState")
        }
    }

    /**
     * Does nothing while stopped, and pausing twice calls videoRender.pause again. When muted, the
     * audio render was already paused by mute, so it is skipped.
     */
    override fun pause() {
        if (playState != PlayState.STOPPED) {
            videoRender.pause()
            if (!isMuted) {
                pauseAudioRender()
            }

            playState = PlayState.PAUSED
        }
    }

    override fun resume() {
        if (playState != PlayState.STOPPED) {
            videoRender.resume()
            if (!isMuted) {
                resumeAudioRender()
            }

            playState = PlayState.PLAYING
        }
    }

    /**
     * Clears all three first-event flags, so the next play reports FirstFrameReceived,
     * FirstFrameDecoded and AudioAvailable again.
     */
    override fun stop() {
        Timber.d("Player -> stop $playState")
        if (playState != PlayState.STOPPED) {
            videoRender.stop()
            audioRenderLock.withLock {
                audioRender?.stop()
            }

            playState = PlayState.STOPPED

            firstFrameReceived = false
            firstAudioArrived = false
            firstFrameDecoded = false

            Timber.d("Player <- stop $playState")
        }
    }

    /**
     * Returns at once, because the teardown runs on GlobalScope. Cancelling and joining job first
     * means a running swap has ended before its renders and source are closed; the source is
     * closed last.
     */
    override fun close() {
        GlobalScope.launch {
            job.cancelAndJoin()
            videoRender.close()
            audioRenderPipe.dispose()
            audioRenderLock.withLock {
                audioRender?.close()
            }
            mediaSource.close()
        }
    }

    /**
     * Pauses audio even while stopped or paused; unmute resumes it only if playing, and otherwise
     * the next resume does.
     */
    override fun mute() {
        if (!isMuted) {
            pauseAudioRender()
            isMuted = true
        }
    }

    override fun unmute() {
        if (isMuted) {
            if (playState == PlayState.PLAYING) {
                resumeAudioRender()
            }
            isMuted = false
        }
    }

    /**
     * Ignored when no audio render exists yet; the gain is not kept for a render that arrives
     * later.
     */
    override fun setAudioVolume(gain: Float) {
        audioRenderLock.withLock {
            audioRender?.volume = gain
        }
    }

    /**
     * Off, the player passes no per-frame callback of the video render on once a play's first
     * frame has been reported.
     */
    fun setFrameCallbackEnabled(enabled: Boolean) {
        frameCallbackEnabled = enabled
    }

    fun skipFrames(count: Int) {
        videoRender.skipFrames(count)
    }

    /**
     * Drops buffered media in the source and in both renders without changing playState.
     */
    fun clearCache() {
        mediaSource.clear()
        videoRender.flush()
        audioRenderLock.withLock {
            audioRender?.flush()
        }
    }

    override fun updateSize(width: Int, height: Int) {
        videoRender.updateSize(width, height)
    }

    /**
     * Each access gives a new Observable that delivers on the computation scheduler rather than on
     * the threads that raised the events.
     */
    val events: Observable<Event>
        get() = playerEvents.observeOn(Schedulers.computation())

    fun getStreamDescription(): String {
        // Joins the source's container and the video codec with a comma and a space.
        val streamDescription = "${mediaSource.container}, ${mediaSource.video.codec}"

        return streamDescription
    }

    /**
     * The play state is captured when changeConfig is called, before the new source exists, and
     * the swap restores that state. runBlocking holds setupRendersJobMutex so two calls can't
     * interleave: the previous swap is cancelled and awaited, and the old audio pipe is disposed,
     * which makes a pending pipe close the render it held. The new swap then starts in the
     * player's scope. If the player was already closed, the new source is closed here, since no
     * swap will take it over.
     */
    fun changeConfig(config: Config): Completable {
        val actualPlayState = playState
        return createSource(config).flatMapCompletable { source ->
            val setup = runBlocking {
                setupRendersJobMutex.withLock {
                    setupRendersJob?.cancelAndJoin()
                    audioRenderPipe.dispose()

                    val deferred = this@MediaPlayer.async { setupBestSuitableRenders(source, actualPlayState) }
                    if (job.isCancelled) {
                        source.close()
                    }

                    setupRendersJob = deferred
                    return@runBlocking deferred
                }
            }
            // The returned Completable completes or fails together with the swap.
            rxCompletable { setup.await() }
        }
    }

    override fun onFrameSizeChanged(size: FrameSize) {
        playerEvents.onNext(Event.SizeChange(size))
    }

    /**
     * Sends FirstFrameDecoded once; the flag is cleared by play, stop and each swap.
     */
    override fun onFrameDecoded() {
        if (!frameCallbackEnabled && firstFrameDecoded) return
        if (!firstFrameDecoded) {
            firstFrameDecoded = true
            playerEvents.onNext(Event.FirstFrameDecoded)
        }
    }

    override fun onNoFramesTimeout() {
        if (registerFrameTimeout) {
            playerEvents.onNext(Event.NoSignal)
        }
    }

    /**
     * Sends AudioAvailable once, until play, stop or a swap clears firstAudioArrived.
     */
    override fun onAudioAvailable() {
        if (!firstAudioArrived) {
            firstAudioArrived = true
            playerEvents.onNext(Event.AudioAvailable)
        }
    }

    /**
     * Unlike the decoded flag, firstFrameReceived is cleared only by stop and swaps, not by play.
     */
    override fun onFrameReceived() {
        if (!frameCallbackEnabled && firstFrameReceived) return
        if (!firstFrameReceived) {
            firstFrameReceived = true
            playerEvents.onNext(Event.FirstFrameReceived)
        }
    }

    private val setupRendersJobMutex = Mutex()
    /**
     * Runs in the player's scope. pause() sets PAUSED unless the player is stopped, so the final
     * resume brings back PLAYING only when oldPlayState was PLAYING.
     */
    private suspend fun setupBestSuitableRenders(source: MediaSource, oldPlayState: PlayState) {
        pause()

        firstFrameDecoded = false
        firstAudioArrived = false
        firstFrameReceived = false

        var videoRender: VideoRender? = null
        try {
            videoRender = getBestSuitableVideoRender(source.video, this.videoRender, oldPlayState)
            // yield is a cancellation point: if a newer changeConfig or close cancelled the swap,
            // the CancellationException reaches the catch below. That catch closes the render just
            // built (but not a reused one) and the new source.
            yield()
        } catch (throwable: Exception) {
            if (videoRender != this.videoRender) {
                videoRender?.close()
            }
            source.close()
            throw throwable
        }

        // The old source is closed and replaced only after the video render for the new one is in
        // place.
        mediaSource.close()

        mediaSource = source
        this.videoRender = videoRender

        // The current audio render is handed to the new pipe, which keeps, closes or replaces it,
        // and the field is cleared meanwhile. Until the pipe delivers, pause, resume, volume and
        // stop skip audio.
        audioRenderLock.withLock {
            setBestSuitableAudioRenderAsync(source.audio, audioRender, oldPlayState)
            audioRender = null
        }

        if (oldPlayState == PlayState.PLAYING) {
            resume()
        }
    }

    /**
     * Has three outcomes. A software render is upgraded to a hardware one when hardwareAccelerated
     * is on and a codec is found. A render that can't take the new source is replaced by one built
     * with the same software preference. Otherwise the current render receives the source by
     * setSource and is returned as it is.
     */
    private fun getBestSuitableVideoRender(source: Source<VideoFrameSource>,
                                           currentRender: VideoRender,
                                           oldPlayState: PlayState): VideoRender {
        // Closes currentRender before building its replacement, then copies playbackMode, delegate
        // and timeout tracking onto the new render and starts it unless the player was stopped.
        // playbackMode is still read from the old render here, because the caller swaps the field
        // afterwards.
        fun invoke(videoRenderSupplier: () -> VideoRender): VideoRender {
            currentRender.close()

            val videoRender = try {
                videoRenderSupplier()
            } catch (e: Exception) {
                // The current render is closed already, so the player's previous source gets a
                // new render of the same kind, started as the old one was, before the error goes
                // on.
                this@MediaPlayer.videoRender = createVideoRender(mediaSource.video, surfaceTexture,
                        currentRender.type == Render.Type.Software).also {
                    it.updateConfiguration(playbackMode = playbackMode, skipTimeoutTracking = !registerFrameTimeout)
                    it.delegate = this@MediaPlayer
                    if (oldPlayState != PlayState.STOPPED) it.start(true)
                }
                throw e
            }
            videoRender.updateConfiguration(playbackMode = playbackMode)
            videoRender.delegate = this@MediaPlayer
            videoRender.updateConfiguration(skipTimeoutTracking = !registerFrameTimeout)

            if (oldPlayState != PlayState.STOPPED) {
                videoRender.start(true)
            }

            return videoRender
        }

        val format = source.format
        val isSoft = currentRender.type == Render.Type.Software
        // A hardware codec is sought here only when the current render is software; a hardware
        // render that can't take the source is rebuilt through createVideoRender instead.
        val mediaCodec = if (hardwareAccelerated && isSoft) {
            getHwCodec(format, surfaceTexture, currentRender::close)
        } else null

        return when {
            mediaCodec != null ->
                invoke {
                    HwVideoRender(source, surfaceTexture, mediaCodec)
                }
            !currentRender.isSourceSupported(source) ->
                invoke {
                    createVideoRender(source, surfaceTexture, isSoft)
                }
            else -> {
                currentRender.setSource(source)
                currentRender
            }
        }
    }

    /**
     * Swaps audio asynchronously. An empty Maybe, an error, or disposal before a result closes the
     * old render and leaves audioRender null. A supported source is set on the old render, and any
     * other source gets a new HwAudioRender.
     */
    private fun setBestSuitableAudioRenderAsync(sourceSupplier: Maybe<out Source<AudioFrameSource>>,
                                                currentRender: AudioRender?,
                                                oldPlayState: PlayState) {
        audioRenderPipe = sourceSupplier
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnDispose { currentRender?.close() }
                .subscribeBy(
                        onError = {
                            Timber.w(it, "Audio failed on render change, closing old")
                            currentRender?.close()
                        },
                        onComplete = { currentRender?.close() },
                        onSuccess = { source ->
                            if (currentRender != null && currentRender.isSourceSupported(source)) {
                                setExistingAudioRender(currentRender, source, oldPlayState)
                            } else {
                                currentRender?.close()
                                setNewAudioRender(HwAudioRender(source, audioManager))
                            }
                        }
                )
    }

    /**
     * Runs on an IO thread. The render is started only if the player isn't stopped, with isMuted
     * || PAUSED as its argument. An IllegalStateException is logged and the render is still
     * stored, so later pause, resume and stop calls reach it.
     */
    private fun setNewAudioRender(newAudioRender: AudioRender) = audioRenderLock.withLock {
        newAudioRender.delegate = this
        try {
            if (playState != PlayState.STOPPED) {
                newAudioRender.start(isMuted || playState == PlayState.PAUSED)
            }
        } catch (e: IllegalStateException) {
            Timber.e(e, "Failed to move new audio render to actual state")
        }

        audioRender = newAudioRender
    }

    private fun setExistingAudioRender(existingAudioRender: AudioRender,
                                       newSource: Source<AudioFrameSource>,
                                       oldPlayState: PlayState) = audioRenderLock.withLock {
        try {
            existingAudioRender.setSource(newSource)

           // Moves the kept render from oldPlayState to the current state. For example, old
           // PLAYING and now PLAYING (after the swap's resume) resumes it unless muted, and old
           // STOPPED and now PAUSED starts it with true. A pair not listed, such as old PLAYING
           // and now PAUSED, leaves it as it is.
           when {
                oldPlayState == PlayState.STOPPED && playState != PlayState.STOPPED ->
                    existingAudioRender.start(isMuted || playState == PlayState.PAUSED)
                oldPlayState != PlayState.STOPPED && playState == PlayState.STOPPED ->
                    existingAudioRender.stop()
                oldPlayState != PlayState.STOPPED && playState == PlayState.PLAYING ->
                    if (!isMuted) existingAudioRender.resume()
            }
        } catch (e: IllegalStateException) {
            Timber.e(e, "Failed to move existing audio render to actual state")
        }

        audioRender = existingAudioRender
    }

    /**
     * An IllegalStateException from the render is logged instead of thrown, so pause, mute and
     * swaps carry on.
     */
    private fun pauseAudioRender() {
        audioRenderLock.withLock {
            try {
                audioRender?.pause()
            } catch (e: IllegalStateException) {
                Timber.e(e, "Failed to pause audio render")
            }
        }
    }

    /**
     * Handles errors the same way as pauseAudioRender; resume and unmute call it.
     */
    private fun resumeAudioRender() {
        audioRenderLock.withLock {
            try {
                audioRender?.resume()
            } catch (e: IllegalStateException) {
                Timber.e(e, "Failed to resume audio render")
            }
        }
    }

}
