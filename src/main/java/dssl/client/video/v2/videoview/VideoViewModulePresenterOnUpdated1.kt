/*
 * Logs the error's message as a warning, with text that names gpio mode.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

private object VideoViewModulePresenterOnUpdated1 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Can't open gpio mode: ${it.message}")
    }
}
