/*
 * Contract for one media stream: its codec, format and frame reader.
 */
package dssl.client.video.v2.source

import android.media.MediaFormat

import java.io.Closeable

interface Source<out T : FrameSource> : Closeable {
    val frameSource: T
    val codec: String
    val format: MediaFormat
}
