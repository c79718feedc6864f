/*
 * Passes each media player event unchanged to the presenter's onPlayerEvent, as a function object.
 */
package dssl.client.video.v2.videoview

import dssl.client.video.v2.player.MediaPlayer

private class VideoViewModulePresenterPlayerObserverOnSuccessRef(
    private val presenter: VideoViewModulePresenter
) : (MediaPlayer.Event) -> Unit {
    override fun invoke(p1: MediaPlayer.Event) {
        presenter.onPlayerEvent(p1)
    }
}
