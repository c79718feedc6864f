package dssl.client.video.v2.render

import dssl.client.video.v2.source.AudioFrameSource

/**
 * A Render of audio frames whose gain can change while it plays.
 */
interface AudioRender : Render<AudioFrameSource> {
    var delegate: AudioRenderDelegate?

    /**
     * Gain from 0 (silent) to 1 (full level).
     */
    var volume: Float
}
