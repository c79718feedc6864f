package dssl.client.video.v2.player

/**
 * Something that plays and can be held and continued without being stopped.
 */
interface Pausable {
    /**
     * Holds playback so that resume() can continue it from the same point, without a restart.
     */
    fun pause()
    fun resume()
}
