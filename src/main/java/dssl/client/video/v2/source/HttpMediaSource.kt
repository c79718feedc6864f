/*
 * Wraps one HTTP URI as a media source with a JPEG video stream and an optional AAC audio stream,
 * each downloaded by its own inner source created during construction. Both inner sources feed
 * their download errors into one shared subject, which observers receive on the IO scheduler. The
 * factory gives out the object only after the first video frame size arrives, because the video
 * format is built from that size. Audio readiness is reported on its own through a Maybe.
 */
package dssl.client.video.v2.source

import android.media.MediaFormat
import android.net.Uri

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer

class HttpMediaSource
    private constructor(override val uri: Uri, withAudio: Boolean) : MediaSource {

    override val container = "HTTP"

    init {
        // The comparison ignores case, so http and HTTP both pass; any other scheme throws
        // IllegalArgumentException before any download starts.
        require(uri.scheme.equals(container, true)) { "Illegal URI scheme ${uri.scheme}" }
    }

    // Declared before the two sources because their init blocks subscribe it to download errors;
    // placed after them it would not yet be initialized there.
    private val errorPublisher = PublishSubject.create<Throwable>()
    private val videoSource = JpegVideoSource()
    private val audioSource: AacAudioSource? = if (withAudio) AacAudioSource() else null

    override val video: Source<VideoFrameSource> = videoSource

    override val audio: Maybe<out Source<AudioFrameSource>>
        get() = audioSource?.run {
            getReady()
                .toSingleDefault(this)
                .toMaybe()
        } ?: Maybe.empty()

    override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    override fun clear() {
        videoSource.frameSource.clear()
        audioSource?.frameSource?.clear()
    }

    override fun close() {
        videoSource.close()
        audioSource?.close()
    }

    protected fun finalize() {
        close()
    }


    // If video fails before its size is known, or the subscriber disposes first, both downloads
    // are closed.
    private fun getReady(): Single<HttpMediaSource> {
        return videoSource.getReady()
            .doOnError { close() }
            .doOnDispose { close() }
            .toSingleDefault(this)
    }

    internal inner class JpegVideoSource : Source<VideoFrameSource> {

        private val source: JpegSource
        val readyState = CompletableSubject.create()

        init {
            val query = uri.query

            // An absent or empty query selects MotionJpegSource; any query selects
            // RapidFireJpegSource.
            source = if (query.isNullOrEmpty()) MotionJpegSource(uri) else RapidFireJpegSource(uri)
            source.errorEvents.subscribe(errorPublisher)
            source.startDownload()

            // Each new size rebuilds format, but only the first completion counts; a later error
            // is dropped because a completed subject cannot fail.
            source.sizeUpdates
                .subscribeBy(
                    onNext = {
                        format = MediaFormat.createVideoFormat(
                            "video/mjpg",
                            it.width,
                            it.height
                        )
                        readyState.onComplete()
                    },
                    onError = {
                        if (!readyState.hasComplete())
                            readyState.onError(it)
                    })
        }

        override val frameSource: VideoFrameSource = source

        /**
         * Reading this before readyState completes throws, since only the size updates set it.
         */
        override lateinit var format: MediaFormat

        override val codec: String = "MJPEG"

        override fun close() {
            source.close()
        }

        fun getReady(): Completable = readyState.hide()
    }

    internal inner class AacAudioSource : Source<AudioFrameSource> {

        private val source: AacSource
        val readyState = CompletableSubject.create()

        init {
            source = AacSource(uri)
            source.errorEvents.subscribe(errorPublisher)
            source.startDownload()

            source.configUpdates
                .subscribeBy(
                    onNext = { config ->
                        format = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC,
                            config.sampleRate,
                            config.channelCount
                        ).apply {
                            // The stream's decoder config goes in as csd-0, and the ADTS flag is
                            // set only when the config reports ADTS framing.
                            setByteBuffer("csd-0", ByteBuffer.wrap(config.description))
                            setInteger(MediaFormat.KEY_AAC_PROFILE, config.profile)
                            if (config.isAdts)
                                setInteger(MediaFormat.KEY_IS_ADTS, 1)
                        }
                        readyState.onComplete()
                    },
                    onError = {
                        if (!readyState.hasComplete()) {
                            readyState.onError(it)
                        }
                    }
                )
        }

        override val frameSource: AudioFrameSource = source

        override lateinit var format: MediaFormat

        override val codec: String = "AAC"

        fun getReady(): Completable = readyState.hide()

        override fun close() {
            source.close()
        }
    }

    companion object Factory {

        @JvmStatic
        @JvmOverloads
        fun create(uri: Uri, withAudio: Boolean = false): Single<HttpMediaSource> {
            // Construction starts the downloads at once, before anyone subscribes to the returned
            // Single.
            return HttpMediaSource(uri, withAudio).getReady()
        }
    }
}
