/*
 * Adds per-frame video metadata to FrameSource; isKey defaults true when omitted.
 */
package dssl.client.video.v2.source

import dssl.client.video.v2.FrameSize

interface VideoFrameSource : FrameSource {
    data class Info(val sizeInBytes: Int, val presentationTime: Long, val size: FrameSize,
                    val isKey: Boolean = true)

    fun getFrameInfo(): Info?
}
