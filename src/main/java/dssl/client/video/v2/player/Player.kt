/*
 * Adds start, stop, sound level and view size controls to pausing and closing.
 */
package dssl.client.video.v2.player

import java.io.Closeable

interface Player : Pausable, Closeable {
    fun play()
    fun stop()
    fun mute()
    fun unmute()
    fun setAudioVolume(gain: Float)
    fun updateSize(width: Int, height: Int)
}
