/*
 * Wraps a native RTSP client as a MediaSource whose Kotlin side only routes events. The
 * constructor checks the scheme, splits the URI user info into credentials and starts the native
 * session. create returns a Single that succeeds once onConnected has built the video source and
 * that source has received its first format, or fails with the first reported error. Format
 * updates reach the inner sources through BehaviorSubjects, so a late subscriber still gets the
 * latest format. Errors from both callbacks and decoded frame sources go to one publisher on the
 * io scheduler.
 */
package dssl.client.video.v2.source

import android.media.MediaFormat
import android.net.Uri

import dssl.client.extensions.toPairWithDefault

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer

/**
 * The constructor is private, so callers get an instance only through create and its readiness
 * Single.
 */
class RtspMediaSource private constructor(override val uri: Uri, withAudio: Boolean) : MediaSource {
    companion object Factory {
        @JvmStatic
        @JvmOverloads
        fun create(uri: Uri, withAudio: Boolean = false): Single<RtspMediaSource> =
                RtspMediaSource(uri, withAudio).ready

        /**
         * Runs once per class load, from the companion init, before any instance calls
         * setupNative.
         */
        private external fun initNative()

        init {
            initNative()
        }
    }

    override val container = "RTSP"
    private val readyState = CompletableSubject.create()
    private val errorPublisher = PublishSubject.create<Throwable>()
    private val videoFormatSource = BehaviorSubject.create<MediaFormat>()
    private val audioFormatSource = BehaviorSubject.create<MediaFormat>()

    override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    private lateinit var videoSource: RtspVideoSource
    override val video: Source<VideoFrameSource>
        get() = videoSource
    override var audio: Maybe<out Source<AudioFrameSource>> = Maybe.empty()
        private set
    private var audioSource: RtspAudioSource? = null

    /**
     * Handle owned by the native layer and released through closeNative.
     */
    private var nativeContext: Long = 0

    init {
        // The comparison ignores case, so both rtsp and RTSP URIs are accepted; any other scheme
        // throws before native setup runs.
        if (!uri.scheme.equals(container, true)) {
            throw IllegalArgumentException("Illegal URI scheme ${uri.scheme}")
        }
        // limit = 2 keeps later colons in the password: "user:pa:ss" gives "user" and "pa:ss". A
        // null userInfo yields an empty list, passed to toPairWithDefault("").
        val (login, password) = (uri.userInfo?.split(':', limit = 2)
                ?: emptyList()).toPairWithDefault("")

        setupNative(uri.host.orEmpty(), uri.port, uri.path.orEmpty(), login, password, withAudio)

        // Only the first error is watched, and it fails readiness only if readiness has not
        // already completed or failed, so a later error never touches the settled subject.
        errorEvents.firstElement().subscribeBy {
            if (!readyState.hasComplete() && !readyState.hasThrowable()) {
                readyState.onError(it)
            }
        }
    }

    override fun clear() {
        // videoSource is lateinit, so this requires onConnected to have run. Reading frameSource
        // also creates a frame source if none exists yet.
        videoSource.frameSource.clear()
        audioSource?.frameSource?.clear()
    }

    /**
     * The isInitialized check lets close run safely from error, dispose or finalize paths that
     * happen before onConnected assigned videoSource.
     */
    override fun close() {
        closeNative()
        if (::videoSource.isInitialized) {
            videoSource.close()
        }
        audioSource?.close()
    }

    protected fun finalize() {
        close()
    }

    /**
     * Readiness waits only on the video stream. Audio readiness is exposed separately through
     * audio, which emits the audio source after its first format arrives.
     */
    private fun onConnected(videoCodec: String, audioCodec: String?) {
        val streams = mutableListOf<CompletableSource>()
        val source = RtspVideoSource(videoCodec)
        streams += source.ready
        videoSource = source

        if (audioCodec != null) {
            val audioSource = RtspAudioSource(audioCodec)
            this.audio = audioSource.ready.toSingleDefault(audioSource).toMaybe()
            this.audioSource = audioSource
        }

        // Completes readyState when every collected stream is ready; an error from any stream
        // fails it.
        Completable.mergeArray(*streams.toTypedArray()).subscribe(readyState)
    }

    private fun onDisconnected() {
    }

    private fun onError(error: String) {
        errorPublisher.onNext(RuntimeException(error))
    }

    private fun onInfo(info: String) {
    }

    private fun onVideoFormatUpdated(format: MediaFormat) {
        videoFormatSource.onNext(format)
    }

    private fun onAudioFormatUpdated(format: MediaFormat) {
        audioFormatSource.onNext(format)
    }

    /**
     * On failure or disposal the whole native session is closed, so callers who abandon create do
     * not leak it.
     */
    private val ready: Single<RtspMediaSource>
        get() = readyState.observeOn(Schedulers.io())
                .doOnError { close() }
                .doOnDispose { close() }
                .toSingleDefault(this)

    private external fun setupNative(host: String, port: Int, path: String,
                                     login: String, password: String, withAudio: Boolean)

    private external fun closeNative()

    inner class RtspAudioSource(override val codec: String) : Source<AudioFrameSource> {
        private val source = RtspAudioFrameSource()
        override lateinit var format: MediaFormat
        private val readyState = CompletableSubject.create()
        override val frameSource: AudioFrameSource = source

        init {
            audioFormatSource.subscribeBy {
                format = it
                readyState.onComplete()
            }
        }

        val ready: Completable
            get() = readyState.hide()

        override fun close() {
            source.close()
        }
    }

    inner class RtspVideoSource(override val codec: String) : DecodableSource<VideoFrameSource> {
        override lateinit var format: MediaFormat
        /**
         * Changing this takes effect on the next frameSource read, which swaps the underlying
         * frame source.
         */
        override var useDecodedFrameSource = false
        private val readyState = CompletableSubject.create()

        init {
            videoFormatSource.subscribeBy {
                format = it
                readyState.onComplete()
            }
        }

        private var source: RtspVideoFrameSource? = null
        /**
         * Builds the frame source lazily and rebuilds it when useDecodedFrameSource no longer
         * matches. For example, flag false gives a CodedVideoFrameSource; after setting it true,
         * the next read closes that one and creates a DecodedVideoFrameSource. Each new source's
         * errors are forwarded into the outer errorPublisher.
         */
        override val frameSource: VideoFrameSource
            get() {
                val source = source
                if (source == null || source.isDecodedFrameSource != useDecodedFrameSource) {
                    source?.close()
                    return (if(useDecodedFrameSource) DecodedVideoFrameSource() else CodedVideoFrameSource()).also {
                        it.errorEvents.subscribe(errorPublisher)
                        this.source = it
                    }
                }
                return source
            }

        val ready: Completable
            get() = readyState.hide()

        override fun close() {
            source?.close()
        }
    }

    /**
     * setupNative is called from this superclass init, before subclass property initializers run,
     * so implementations must not depend on subclass fields being set.
     */
    private abstract inner class RtspFrameSource : FrameSource {
        protected var nativeContext: Long = 0

        init {
            setupNative(this@RtspMediaSource)
        }

        protected abstract fun setupNative(parent: RtspMediaSource)

        protected abstract fun clearNative()

        protected abstract fun closeNative()

        override fun clear() {
            clearNative()
        }

        override fun close() {
            closeNative()
        }
    }

    private abstract inner class RtspVideoFrameSource : RtspFrameSource(), VideoFrameSource {
        abstract val isDecodedFrameSource: Boolean
    }

    private inner class RtspAudioFrameSource : RtspFrameSource(), AudioFrameSource {
        override external fun setupNative(parent: RtspMediaSource)

        override external fun clearNative()

        override external fun closeNative()

        override external fun getFrameInfo(): AudioFrameSource.Info

        override external fun readFrame(buffer: ByteBuffer): Int
    }

    private inner class CodedVideoFrameSource : RtspVideoFrameSource() {
        override val isDecodedFrameSource = false

        override external fun setupNative(parent: RtspMediaSource)

        override external fun clearNative()

        override external fun closeNative()

        override external fun getFrameInfo(): VideoFrameSource.Info

        override external fun readFrame(buffer: ByteBuffer): Int
    }

    private inner class DecodedVideoFrameSource : RtspVideoFrameSource() {
        override val isDecodedFrameSource = true

        /**
         * Shadows the outer publisher; its errors reach the media source's errorEvents through the
         * subscription made in RtspVideoSource.frameSource.
         */
        private val errorPublisher = PublishSubject.create<Throwable>()

        override val errorEvents: Observable<Throwable>
            get() = errorPublisher.observeOn(Schedulers.io())

        private fun onError(error: String) {
            errorPublisher.onNext(RuntimeException(error))
        }

        override external fun setupNative(parent: RtspMediaSource)

        override external fun clearNative()

        override external fun closeNative()

        override external fun getFrameInfo(): VideoFrameSource.Info

        override external fun readFrame(buffer: ByteBuffer): Int
    }
}
