/*
 * Reads a multipart motion-JPEG HTTP response on an IO coroutine and cuts it into single JPEG
 * frames, which are passed to addFrame. startDownload launches the job. The job opens the stream
 * from streamApi with token and hands it to drainStream. close cancels that job before the
 * parent's close runs. For each part, drainStream collects header text until "Content-Length: "
 * appears, reads the digits up to the next line break, skips to the first 0xFF byte, then reads
 * exactly that many further bytes. HTTP and I/O failures end the job and are sent to
 * errorPublisher.
 */
package dssl.client.video.v2.source

import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import retrofit2.HttpException

import timber.log.Timber

internal class MotionJpegSource(uri: Uri) : JpegSource(uri) {
    override var maxBufferSize = 25
        set(value) {
            field = value
        }

    private var frameEmitterJob: Job? = null

    override fun startDownload() {
        // use closes the stream whether drainStream returns, throws or is cancelled.
        frameEmitterJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                streamApi.getMjpegStream(token).byteStream().use {
                    drainStream(it)
                }
            } catch (e1: HttpException) {
                Timber.w("Error receiving frame: %s", e1.message())
                errorPublisher.onNext(e1)
            } catch (e2: IOException) {
                Timber.w(e2, "Error while receiving frame")
                errorPublisher.onNext(e2)
            } catch (e: RuntimeException) {
                // Coroutine cancellation is rethrown so the job ends as cancelled. Other runtime
                // errors are only logged and, unlike the cases above, are not published.
                e.takeIf { it is CancellationException }?.let { throw it }
                Timber.w(e, "Error while receiving frame")
            }
        }
    }

    override fun close() {
        frameEmitterJob?.cancel()
        super.close()
    }

    /**
     * Header text and length digits live in two writers that are cleared after each frame, so this
     * state carries across iterations of the outer loop.
     */
    private suspend fun drainStream(stream: InputStream) {
        var headerLength = 0
        var sbLength = StringWriter()
        var sbHeader = StringWriter()
        var isHeading = false
        while (coroutineContext.isActive) {
            var b: Int
            // Bytes are read one at a time. The loop stops on a line break after the length
            // digits, on a zero byte, or at end of stream.
            reading@ while (stream.read().also { b = it } > 0) {
                if (isHeading) {
                    when (b) {
                        LINE_FEED, CARRIAGE_RETURN -> {
                            headerLength = Integer.parseInt(sbLength.toString())
                            break@reading   // break this inner loop
                        }
                        else -> {
                            sbLength.write(b)
                        }
                    }
                } else {
                    sbHeader.write(b)
                    val header = sbHeader.toString()
                    // The header text must be preceded by at least one character, such as the line
                    // break that ends the boundary line.
                    if (header.indexOf(CONTENT_LENGTH_HEADER) > 0) {
                        isHeading = true
                    }
                }
            }   // end of inner loop
            // b is EOF only when the inner loop ran out of stream, and that ends the parse.
            if (coroutineContext.isActive && b != EOF) {
                // skip ahead to the start-of-image marker
                while (true) {
                    val next = stream.read()
                    if (next == EOF || next == SOI_START)
                        break
                }
                if (coroutineContext.isActive && b != EOF) {
                    // Rejecting Int.MAX_VALUE keeps headerLength + 1 from overflowing.
                    if (headerLength < 0 || headerLength == Int.MAX_VALUE) {
                        throw IOException("Invalid Content-Length: $headerLength")
                    }
                    // For "Content-Length: 5000" the payload is 0xFF plus 5000 read bytes, 5001 in
                    // total, and the buffer and chunk each get min(5001, 65536) = 5001 bytes.
                    val payloadLength = headerLength + 1
                    // the payload grows with the bytes actually received
                    val payload = ByteArrayOutputStream(minOf(payloadLength, READ_CHUNK_SIZE))
                    val chunk = ByteArray(minOf(payloadLength, READ_CHUNK_SIZE))

                    //read in start of image
                    payload.write(SOI_START)
                    var remaining = headerLength
                    var bytesRead = 0
                    // read may return fewer bytes than asked, so the loop repeats until the
                    // declared length is consumed or the stream ends.
                    while (remaining > 0) {
                        bytesRead = stream.read(chunk, 0, minOf(chunk.size, remaining))
                        if (bytesRead < 0) {
                            break  // end of stream reached
                        }
                        payload.write(chunk, 0, bytesRead)
                        remaining -= bytesRead
                    }
                    if (coroutineContext.isActive && bytesRead != EOF) {
                        addFrame(payload.toByteArray(), payloadLength)

                        // Clearing both writers and isHeading makes the next part's header search
                        // start from scratch.
                        sbLength.buffer.setLength(0)
                        sbHeader.buffer.setLength(0)
                        isHeading = false
                    } else {
                        break   // break this outer loop
                    }
                } else {
                    break   // break this outer loop
                }
            } else {
                break   // break this outer loop
            }
        }   // end of outer loop
    }

    companion object {
        private const val CARRIAGE_RETURN = 0xD
        private const val LINE_FEED = 0xA
        private const val SOI_START = 255
        private const val EOF = -1
        private const val READ_CHUNK_SIZE = 64 * 1024
        private const val CONTENT_LENGTH_HEADER = "Content-Length: "
    }
}
