/*
 * Logs the error with its stack trace at error level, nothing more.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

internal object VideoViewModulePresenterOpenPtzControl41 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
