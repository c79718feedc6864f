/*
 * Logs an error's message at info level as a ptz events error.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

internal object VideoViewModulePresenterOpenPtzControl1 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.i("Ptz get events error: ${it.message}")
    }
}
