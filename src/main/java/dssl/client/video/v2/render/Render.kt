/*
 * Defines the contract for renderers that take frames from a Source and can be paused and closed.
 * Configuration holds volatile flags, so values written from one thread are visible to the thread
 * reading them. updateConfiguration changes only the fields whose arguments are non-null and
 * leaves the others as they are.
 */
package dssl.client.video.v2.render

import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.player.Pausable
import dssl.client.video.v2.source.FrameSource
import dssl.client.video.v2.source.Source

import java.io.Closeable

interface Render<in S : FrameSource> : Pausable, Closeable {

    enum class Type {
        Software,
        Hardware
    }

    val type: Type

    val configuration: Configuration

    class Configuration(
            @Volatile var playbackMode: MediaPlayer.PlaybackMode = MediaPlayer.PlaybackMode.STREAM,
            @Volatile var continueOnTimeout: Boolean = false,
            @Volatile var skipTimeoutTracking: Boolean = false
    )

    fun isSourceSupported(source: Source<S>): Boolean

    fun updateConfiguration(playbackMode: MediaPlayer.PlaybackMode? = null, continueOnTimeout: Boolean? = null,
                            skipTimeoutTracking: Boolean? = null) {
        playbackMode?.let { configuration.playbackMode = it }
        continueOnTimeout?.let { configuration.continueOnTimeout = it }
        skipTimeoutTracking?.let { configuration.skipTimeoutTracking = it }
    }

    fun setSource(source: Source<S>)
    fun start(paused: Boolean = false)
    fun stop()
    fun flush()
}
