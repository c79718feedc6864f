/*
 * Logs a warning with the error's message; the error is otherwise swallowed.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

private object VideoViewModulePresenterEnterGpio1 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Can't open gpio mode: ${it.message}")
    }
}
