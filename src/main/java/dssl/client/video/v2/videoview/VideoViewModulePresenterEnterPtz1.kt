/*
 * Handles a failure to open ptz: it logs the error with its stack trace, shows a short toast and
 * then closes the ptz control through the presenter.
 */
package dssl.client.video.v2.videoview

import android.widget.Toast
import dssl.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

private class VideoViewModulePresenterEnterPtz1(
    private val presenter: VideoViewModulePresenter
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.e(it, "Failed to open ptz")
        // The toast is launched on the main dispatcher, so closePtzControl below runs without
        // waiting for it to show.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(
                presenter.context,
                presenter.context.resources.getString(R.string.error_ptz_open),
                Toast.LENGTH_SHORT
            ).show()
        }
        presenter.closePtzControl()
    }
}
