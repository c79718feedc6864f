/*
 * Starts playback for a received uri: it subscribes the presenter to player events, plays or
 * resumes the player, then sends the stream description to the view.
 */
package dssl.client.video.v2.videoview

import dssl.client.video.v2.player.MediaPlayer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

private class VideoViewModulePresenterOnUriReceivedRunLambda2(
    private val player: MediaPlayer,
    private val presenter: VideoViewModulePresenter,
    private val config: MediaPlayer.Config,
    private val playerOperations: CompositeDisposable
) : () -> Unit {
    override fun invoke() {
        // Adding the subscription to playerOperations means disposing that set also stops event
        // delivery.
        playerOperations += player.events.subscribe(presenter::onPlayerEvent)

        // Only STOPPED calls play(); every other state resumes.
        when (player.playState) {
            MediaPlayer.PlayState.STOPPED -> player.play()
            else -> player.resume()
        }

        presenter.view.updateContainerInfo(player.getStreamDescription())
    }
}
