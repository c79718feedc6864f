/*
 * Asks the interactor to update the preset at position p1, logging any error and, on completion,
 * showing a snackbar.
 */
package dssl.client.video.v2.videoview

import dssl.client.R
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

internal class VideoViewModulePresenterOpenPtzControl2(
    private val presenter: VideoViewModulePresenter
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // subscribeBy starts the request at once, and p1 fills the format argument of the snackbar
        // text.
        presenter.interactor.updatePresetAtPosition(p1).subscribeBy(
            onError = { Timber.e(it) },
            onComplete = {
                presenter.view.showSnackbar(
                    presenter.context.getString(R.string.toast_ptz_preset_save, p1)
                )
            }
        )
    }
}
