package dssl.client.video.v2.videoview

import dssl.client.restful.Channel

/**
 * Updates aspect ratio in [channel], sets [value] as new value.
 * @param channel - channel description, that should be updated
 * @param value - new ratio value
 */
private class VideoViewModulePresenterAspectRatioLambda1(
    private val value: Float
) : (Channel) -> Unit {
    /**
     * Applies the captured ratio to whichever channel it is given, so one instance can update
     * several channels.
     */
    override fun invoke(channel: Channel) {
        channel.updateRatioValue(value)
    }
}
