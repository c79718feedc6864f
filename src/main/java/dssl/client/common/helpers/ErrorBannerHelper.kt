/*
 * Keeps one Banner in a shown, dismissing or hidden state so that an error arriving during a
 * dismiss is queued and shown when the dismiss callback fires. showError and hideError check both
 * flags. onDismiss, registered at construction, resets the flags and shows any queued model. Each
 * button runs its callback and then dismisses.
 */
package dssl.client.common.helpers

import android.graphics.drawable.Drawable
import android.view.View
import com.sergivonavi.materialbanner.Banner
import com.sergivonavi.materialbanner.BannerInterface
import java.lang.ref.WeakReference

class ErrorBannerHelper(banner: Banner) : BannerInterface.OnDismissListener {
	var isShown = false
		private set
	var isDismissing = false
		private set
	private val _banner = WeakReference(banner)
	/**
	 * Throws once the Banner has been garbage collected, so every later call through this getter
	 * fails.
	 */
	private val banner get() = _banner.get() ?: throw IllegalStateException("Banner has been cleared")
	/**
	 * Holds at most one queued model, and a second showError during the same dismiss replaces the
	 * first.
	 */
	private var pendingModel: Model? = null

	init {
		banner.setOnDismissListener(this)
	}

	override fun onDismiss() {
		isDismissing = false
		isShown = false
		pendingModel?.let {
			showError(banner, it)
			pendingModel = null
		}
	}

	fun showError(model: Model) {
		// Showing over a visible banner is an error, so callers must hide first and can only queue
		// while it is dismissing.
		if (isShown && !isDismissing) {
			throw IllegalStateException("Cannot show error if error banner is shown and is not dismissing.")
		} else if (isShown) {
			pendingModel = model
		} else {
			showError(banner, model)
		}
	}

	fun hideError() {
		if (isShown && !isDismissing) {
			hideError(banner)
		}
	}

	/**
	 * Drops the queued model and hides at once without the dismiss callback, resetting both
	 * flags to the hidden state.
	 */
	fun clearError() {
		pendingModel = null
		isShown = false
		isDismissing = false
		banner.setBannerVisibility(View.GONE)
	}

	private fun createButtonListener(buttonListener: () -> Unit): BannerInterface.OnClickListener {
		return object : BannerInterface.OnClickListener {
			override fun onClick(bi: BannerInterface) {
				// Ignores taps once a dismiss is under way, so repeated taps do not run the
				// callback again.
				if (isDismissing) return
				buttonListener.invoke()
				hideError(banner)
			}
		}
	}

	private fun showError(banner: Banner, model: Model) {
		banner.setMessage(model.message)
		banner.setIcon(model.icon)
		banner.setLeftButton(model.leftButtonText, createButtonListener(model.leftButtonListener))
		banner.setRightButton(model.rightButtonText, createButtonListener(model.rightButtonListener))
		isShown = true
		banner.show()
	}

	private fun hideError(banner: Banner) {
		isDismissing = true
		banner.dismiss()
	}

	data class Model(
			val message: String = "",
			val icon: Drawable? = null,
			val leftButtonText: String? = null,
			val leftButtonListener: () -> Unit = {},
			val rightButtonText: String? = null,
			val rightButtonListener: () -> Unit = {}
	)
}
