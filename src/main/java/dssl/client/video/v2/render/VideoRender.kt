/*
 * Extends the renderer contract with a delegate, size updates that by default are only logged, and
 * frame skipping.
 */
package dssl.client.video.v2.render

import dssl.client.video.v2.source.VideoFrameSource

import timber.log.Timber

interface VideoRender : Render<VideoFrameSource> {
    var delegate: VideoRenderDelegate?
    fun updateSize(width: Int, height: Int) {
        Timber.d("Render size changed to $width x $height")
    }

    fun skipFrames(count: Int)
}
