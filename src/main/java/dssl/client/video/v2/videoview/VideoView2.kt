package dssl.client.video.v2.videoview

/**
 * Milliseconds; the animation times below are also in milliseconds.
 */
const val BUTTON_DEFAULT_THROTTLE_MS = 200L
const val DEFAULT_ANIMATION_TIME = 350L
const val DEFAULT_APPEARANCE_ANIMATION_TIME = 300L
