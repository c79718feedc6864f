/*
 * Sets the audio of one tile's player: when the tile is selected or singleVideo is true, it
 * unmutes unless the presenter's saved mute is on; otherwise it mutes. A null singleVideo counts
 * as not single.
 */
package dssl.client.video.v2.videoview

import dssl.client.video.v2.player.MediaPlayer

internal class VideoStateUpdater(
        private val player: MediaPlayer,
        private val presenter: VideoViewModulePresenter,
        private val selected: Boolean,
        private val singleVideo: Boolean?
) {
    fun update() {
        if (selected || singleVideo == true) {
            if (!presenter.muteState) {
                player.unmute()
            }
        } else {
            player.mute()
        }
    }
}
