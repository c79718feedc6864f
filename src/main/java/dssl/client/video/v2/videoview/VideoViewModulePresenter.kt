package dssl.client.video.v2.videoview

/**
 * Restart delays are in milliseconds: 500 ms, 5 s, 30 s.
 */
internal const val RESTART_DELAY_FAST = 500L

internal const val RESTART_DELAY_COMMON = 5000L

internal const val RESTART_DELAY_FAILED = 30000L

internal const val MAX_RESTART_COUNT = 30
