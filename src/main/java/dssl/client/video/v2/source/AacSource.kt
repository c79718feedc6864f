/*
 * Downloads an AAC audio stream over HTTP, splits it into ADTS frames and hands them one at a time
 * to a reader. startDownload parses the response body on an IO thread, and drainStream publishes
 * each frame header as an AudioSpecificConfig through configUpdates and queues the payload in a
 * bounded shared list. A reader calls getFrameInfo to move the oldest queued frame into
 * currentFrame, then readFrame to copy it out; both hold frameLock. close stops the parse loop,
 * completes the config stream and empties the queue, while stream errors surface through
 * errorEvents.
 */
package dssl.client.video.v2.source

import android.media.MediaCodecInfo
import android.net.Uri
import dssl.client.extensions.readCompletely
import dssl.client.network.AudioStreamService
import dssl.client.network.TrassirApi
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.ResponseBody

class AacSource(uri: Uri) : AudioFrameSource {
    private val url = "${uri.scheme}://${uri.authority}/"
    private var token = uri.path!!.substring(1)
    private val streamApi = TrassirApi.getAudioStreamApi(url)
    private val errorPublisher = PublishSubject.create<Throwable>()
    private val configSource = BehaviorSubject.create<AudioSpecificConfig>()
    /**
     * The synchronized wrapper only guards single calls, so the check-then-remove steps below also
     * lock the list itself.
     */
    private val frameBuffer = Collections.synchronizedList(LinkedList<Frame>())
    private val frameLock = ReentrantLock()
    /**
     * Frame taken by getFrameInfo and not yet copied out by readFrame.
     */
    private var currentFrame: Frame? = null
    private var frameEmitter: Disposable? = null
    /**
     * Polled by the download thread between reads to leave the parse loop.
     */
    private var closed = false

    init {
        // The first stream error also terminates the config updates
        errorEvents.firstElement().subscribeBy(onSuccess = {
            synchronized(configSource) {
                // close may already have completed the subject, and a completed Subject must not
                // then receive onError.
                if (!configSource.hasComplete()) {
                    configSource.onError(it)
                }
            }
        })
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL_COUNT = 1
        private const val BITRATE = 64000
        private const val ADTS_RAW_FRAME_LENGTH = 1024
        /**
         * Caps the queue by frame count, not bytes.
         */
        private const val MAX_BUFFER_SIZE = 44
        /**
         * The ADTS header is 7 bytes, or 9 with the 2-byte CRC.
         */
        private const val ADTS_HEADER_MAX_SIZE = 9
        private const val ADTS_HEADER_MIN_SIZE = 7
        private const val ADTS_HEADER_CRC_BLOCK_SIZE = 2
    }

    override val errorEvents: Observable<Throwable> get() = errorPublisher.observeOn(Schedulers.io())

    val configUpdates: Observable<AudioSpecificConfig> get() = configSource.distinctUntilChanged()

    /**
     * Returns 0 unless getFrameInfo has prepared a frame; buffer needs data.size bytes remaining,
     * and clearing currentFrame lets the next getFrameInfo advance.
     */
    override fun readFrame(buffer: ByteBuffer): Int {
        return frameLock.withLock { 
            currentFrame?.let {
                currentFrame = null
                val data = it.data
                buffer.put(data)
                data.size
            } ?: 0
        }
    }

    /**
     * Repeated calls return the same info until readFrame consumes the frame; null means the queue
     * is empty.
     */
    override fun getFrameInfo(): AudioFrameSource.Info? {
        return frameLock.withLock {
            if (currentFrame == null) {
                currentFrame = synchronized(frameBuffer) {
                    if (frameBuffer.isNotEmpty()) frameBuffer.removeAt(0) else null
                }
            }
            currentFrame?.info
        }
    }

    /**
     * Leaves currentFrame untouched.
     */
    override fun clear() = frameBuffer.clear()

    override fun close() {
        // Set before dispose so the error from the torn-down connection is suppressed.
        closed = true
        frameEmitter?.dispose()
        synchronized(configSource) { configSource.onComplete() }
        frameBuffer.clear()
    }

    fun startDownload() {
        // retry resubscribes up to 3 times before the error is reported.
        frameEmitter = streamApi.getAacStream(token, CHANNEL_COUNT, SAMPLE_RATE, BITRATE)
            .subscribeOn(Schedulers.io())
            .retry(3)
            .subscribeBy(
                    onError = { errorPublisher.onNext(it) },
                    onNext = {
                        try {
                            // use closes the body whether drainStream returns or throws.
                            it.byteStream().use { s -> drainStream(s) }
                        } catch (e: Exception) {
                            if (!closed) errorPublisher.onNext(e)
                        }
                    }
            )
    }

    private fun drainStream(stream: InputStream) {
        val header = ByteArray(ADTS_HEADER_MAX_SIZE)
        var byte = -1

        // One frame per pass; returns on end of stream, a short read or close.
        while (!closed) {
            // Search for the ADTS sync word
            while (true) {
                // Skips bytes until 0xFF followed by a byte with its top four bits set, the 12-bit
                // sync word.
                byte = stream.read()
                if (byte < 0) {
                    break
                }
                if (byte != 0xFF) {
                    continue
                }
                header[0] = byte.toByte()
                byte = stream.read()
                // byte > 0 also rejects -1, which the check below turns into a return.
                if (byte > 0 && byte and 0xF0 == 0xF0) {
                    header[1] = byte.toByte()
                    break
                }
            }

            if (closed || byte < 0) {
                return
            }

            if (stream.readCompletely(header, 2, ADTS_HEADER_MIN_SIZE - 2) < ADTS_HEADER_MIN_SIZE - 2) {
                return
            }

            // A 0 in the low bit of byte 1 means a CRC follows, giving the 9-byte header.
            val isAdts = header[1].toInt() and 0x1 == 0
            val headerSize = if (isAdts) ADTS_HEADER_MAX_SIZE else ADTS_HEADER_MIN_SIZE
            // Byte 2 = 0x50 gives object type 1 + 1 = 2 and, below, sampling index 4 (44100 Hz);
            // two bits plus one keep the type within 1..4.
            val objectType = (header[2].toInt() and 0xC0 shr 6) + 1
            val sampleRateIndex = header[2].toInt() and 0x3C shr 2
            // Three-bit channel config spans bit 0 of byte 2 and bits 7-6 of byte 3.
            val channelIndex = (header[2].toInt() and 0x1) shl 2 or (header[3].toInt() and 0xC0 shr 6)
            // The 13-bit length includes the header, so a total of 371 with a 7-byte header leaves
            // 364 payload bytes.
            val frameLength = ((header[3].toInt() and 0x03) shl 11 or (header[4].toInt() and 0xFF shl 3) or (header[5].toInt() and 0xE0 shr 5)) - headerSize

            // The CRC bytes are read into header but not checked.
            if (isAdts) {
                // crc
                stream.readCompletely(header, ADTS_HEADER_MIN_SIZE, ADTS_HEADER_CRC_BLOCK_SIZE)
            }

            // An invalid sampling or channel field throws here, caught and reported by
            // startDownload.
            val config = AudioSpecificConfig(objectType, sampleRateIndex, channelIndex)
            // Emitted per frame; distinctUntilChanged on the data class passes on changes only.
            configSource.onNext(config)

            val frameData = ByteArray(frameLength)

            if (closed || stream.readCompletely(frameData) < frameData.size) {
                return
            }

            synchronized(frameBuffer) {
                // With 44 frames queued the oldest is dropped so newer audio wins.
                if (frameBuffer.size == MAX_BUFFER_SIZE) {
                    frameBuffer.removeAt(0)
                }

                // Timestamp is arrival wall-clock time in microseconds, not derived from the
                // stream.
                frameBuffer.add(Frame(frameData, System.currentTimeMillis() * 1000))
            }
        }
    }

    private class Frame(val data: ByteArray, presentationTime: Long) {
        val info = AudioFrameSource.Info(data.size, presentationTime)
    }

    data class AudioSpecificConfig(private val objectType: Int,
                                   private val samplingFrequencyIndex: Int,
                                   private val channelConfig: Int,
                                   val isAdts: Boolean = false) {
        val profile = when (objectType) {
            1 -> MediaCodecInfo.CodecProfileLevel.AACObjectMain
            2 -> MediaCodecInfo.CodecProfileLevel.AACObjectLC
            3 -> MediaCodecInfo.CodecProfileLevel.AACObjectSSR
            4 -> MediaCodecInfo.CodecProfileLevel.AACObjectLTP
            else -> throw IllegalArgumentException("Illegal object type $objectType")
        }
        val sampleRate = when (samplingFrequencyIndex) {
            0x0 -> 96000
            0x1 -> 88200
            0x2 -> 64000
            0x3 -> 48000
            0x4 -> 44100
            0x5 -> 32000
            0x6 -> 24000
            0x7 -> 22050
            0x8 -> 16000
            0x9 -> 12000
            0xA -> 11025
            0xB -> 8000
            0xC -> 7350
            else -> throw IllegalArgumentException("Illegal sampling frequency index $samplingFrequencyIndex")
        }
        val channelCount = when (channelConfig) {
            in 1..6 -> channelConfig
            // Config 7 means 8 channels.
            7 -> 8
            else -> throw IllegalArgumentException("Illegal channel config $channelConfig")
        }

        val description: ByteArray

        init {
            val stream = ByteArrayOutputStream(2)
            // Packs 5 bits of object type, 4 of frequency index and 4 of channel config: type 2,
            // index 4, config 1 give 0x12 0x08.
            stream.write((objectType and 0x1F shl 3) or ((samplingFrequencyIndex and 0x0E) shr 1))
            stream.write((samplingFrequencyIndex and 0x01 shl 7) or (channelConfig and 0x0F shl 3))
            description = stream.toByteArray()
        }
    }
}
