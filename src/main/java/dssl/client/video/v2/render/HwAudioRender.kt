/*
 * Decodes compressed audio frames with a MediaCodec decoder and writes the decoded samples to the
 * audio track that AbstractAudioRender manages. The constructor stores the source format, then
 * creates the decoder from its MIME type. startActual configures and starts the decoder, runs the
 * pump loop until it returns or throws, then releases the track and stops the decoder, and repeats
 * while stop is unset. Each pump pass reads frame info, feeds at most one input buffer and drains
 * at most one output buffer, through either the API 21 index calls or the older buffer arrays.
 */
package dssl.client.video.v2.render

import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build

import androidx.annotation.RequiresApi

import dssl.client.util.isFormatSupported
import dssl.client.video.v2.source.AudioFrameSource
import dssl.client.video.v2.source.Source

import timber.log.Timber

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class HwAudioRender(source: Source<AudioFrameSource>, audioManager: AudioManager) : AbstractAudioRender(audioManager) {

    companion object {
        /**
         * Microseconds for each dequeue wait, so 10 ms; this bounds how long one codec call blocks
         * before stop is checked again.
         */
        const val TIMEOUT_USEC = 10_000L
    }

    override val type: Render.Type = Render.Type.Hardware

    /**
     * Reused for every dequeueOutputBuffer call; the codec writes the offset and size of the
     * returned buffer into it.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Read by configure at every restart pass, so a later setSource takes effect on the next pass.
     */
    private lateinit var format: MediaFormat

    // The decoder is created from the source format, so the source has to be set first
    init {
        setSource(source)
    }

    /**
     * The decoder type is fixed here from the first source's MIME; later setSource calls only
     * change the format passed to configure. Throws if the format has no MIME entry.
     */
    private val decoder: MediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)

    override fun isSourceSupported(source: Source<AudioFrameSource>): Boolean {
        return try {
            // Any exception from the support check is logged and reported as unsupported.
            super.isSourceSupported(source) && decoder.isFormatSupported(source.format)
        } catch (e: Exception) {
            Timber.w(e)
            false
        }
    }

    override fun setSource(source: Source<AudioFrameSource>) {
        super.setSource(source)
        format = source.format
    }

    override fun startActual() {
        while (!stop) {
            try {
                // Configuring again on each pass works because the finally block stops the
                // decoder, which returns it to the state configure needs.
                decoder.configure(format, null, null, 0)
                decoder.start()
                getFrameSource().clear()
                loop()
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                try {
                    releaseTrack()
                    decoder.stop()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
            }
        }
    }

    override fun closeActual() {
        // Frees the codec, which cannot be configured or started again afterwards.
        decoder.release()
    }

    // Index-based buffer access is only available from API 21
    private fun loop() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> loop21()
            else -> loop16()
        }
    }

    private fun loop16() {
        // Before API 21 buffers come from arrays; the output array is fetched again when the codec
        // reports INFO_OUTPUT_BUFFERS_CHANGED.
        var inputBuffers = decoder.inputBuffers
        var outputBuffers = decoder.outputBuffers

        while (!stop) {
            // A failing read counts as no frame, but the pass still drains output.
            val frameInfo = try {
                getFrameSource().getFrameInfo()
            } catch (e: Exception) {
                null
            }

            // The delegate is notified for every available frame, even while paused.
            frameInfo?.let { delegate?.onAudioAvailable() }

            if (pause) continue

            if (frameInfo != null) {
                try {
                    // A negative index, such as a timeout after 10 ms, skips feeding on this pass.
                    decoder.dequeueInputBuffer(TIMEOUT_USEC).takeIf { it >= 0 }?.let { inputBufIndex ->
                        var chunkSize: Int
                        var eof = false
                        chunkSize = getFrameSource().readFrame(inputBuffers[inputBufIndex].apply {
                            clear()
                        })
                        // A negative read length marks end of stream: -1 queues a zero-length
                        // buffer flagged BUFFER_FLAG_END_OF_STREAM.
                        if (chunkSize < 0) {
                            eof = true
                            chunkSize = 0
                        }
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, frameInfo.presentationTime, if (eof) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                } catch (e: IllegalStateException) {
                    Timber.e(e.message)
                }
            }

            try {
                when (val outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)) {
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> outputBuffers = decoder.outputBuffers
                    // initTrack receives the new output format before any samples in that format
                    // are written.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> initTrack(decoder.outputFormat)
                    else -> {
                        if (outputBufferIndex >= 0) {
                            if (!stop && !pause && bufferInfo.size > 0) {
                                outputBuffers[outputBufferIndex].also { buffer ->
                                    fillTrack(buffer.apply {
                                        // Limit comes first because position throws if it exceeds
                                        // the current limit; offset 0 and size 4096 expose bytes 0
                                        // to 4095.
                                        limit(bufferInfo.offset + bufferInfo.size)
                                        position(bufferInfo.offset)
                                    })
                                }
                            }
                            // Released in every case, including stop, pause or zero size, so the
                            // codec gets the buffer back; false because nothing is rendered to a
                            // surface.
                            decoder.releaseOutputBuffer(outputBufferIndex, false)
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                Timber.e(e.message)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun loop21() {
        // Same pump as loop16, but buffers are fetched by index, so INFO_OUTPUT_BUFFERS_CHANGED
        // needs no case.
        while (!stop) {
            val frameInfo = try {
                getFrameSource().getFrameInfo()
            } catch (e: Exception) {
                null
            }

            frameInfo?.let { delegate?.onAudioAvailable() }

            if (pause) continue

            if (frameInfo != null) {
                try {
                    decoder.dequeueInputBuffer(TIMEOUT_USEC).takeIf { it >= 0 }?.let { inputBufIndex ->
                        val inputBuffer = decoder.getInputBuffer(inputBufIndex)!!

                        val frameSource = getFrameSource()
                        var chunkSize: Int = frameSource.readFrame(inputBuffer)
                        var eof = false
                        if (chunkSize < 0) {
                            eof = true
                            chunkSize = 0
                        }
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, frameInfo.presentationTime, if (eof) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                } catch (e: IllegalStateException) {
                    // CodecException is an IllegalStateException subclass, so its diagnostic info
                    // is logged too.
                    if (e is MediaCodec.CodecException) Timber.e(e.diagnosticInfo)
                    Timber.e(e.message)
                }
            }

            try {
                when (val outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> initTrack(decoder.outputFormat)
                    else -> {
                        if (outputBufferIndex >= 0) {
                            if (!stop && !pause && bufferInfo.size > 0) {
                                // The index-based getter returns the buffer with position and
                                // limit already set to the valid data.
                                val outputBuffer = decoder.getOutputBuffer(outputBufferIndex)!!
                                fillTrack(outputBuffer)
                            }
                            decoder.releaseOutputBuffer(outputBufferIndex, false)
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                if (e is MediaCodec.CodecException) Timber.e(e.diagnosticInfo)
                Timber.e(e.message)
            }
        }
    }
}
