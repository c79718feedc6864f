/*
 * Callbacks through which a video renderer reports frame size, decoding, receipt and timeouts.
 */
package dssl.client.video.v2.render

import dssl.client.video.v2.FrameSize

interface VideoRenderDelegate {

    fun onFrameSizeChanged(size: FrameSize)

    fun onFrameDecoded()

    fun onFrameReceived()

    fun onNoFramesTimeout()
}
