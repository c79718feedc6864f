/*
 * Audio frame source that reports the next frame's byte size and timestamp before it is read.
 */
package dssl.client.video.v2.source

interface AudioFrameSource: FrameSource {
    data class Info(val sizeInBytes: Int, val presentationTime: Long)

    fun getFrameInfo(): Info?
}
