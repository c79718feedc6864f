/*
 * Full-screen image viewer that loads an image URL with Glide, shows a thumbnail first and byte
 * progress in a LoadingProgressView, and closes by drag-to-dismiss. The URLs come from fragment
 * arguments set in newInstance. onViewCreated builds the MyProgressTarget and wires the
 * DragDismissContainer root, so it must run before any download is started or stopped. Loading
 * starts in onStart when the page is visible or in onPageEnabled, and is cleared in onStop or
 * onPageDisabled. Zoom is turned off while loading and turned back on by the target on completion;
 * after an error, a tap on the indicator retries.
 */
package dssl.client.screens

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.intoProgressTarget
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.otaliastudios.zoom.ZoomImageView
import dssl.client.R
import dssl.client.common.delegates.argumentsOrNull
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.common.listeners.FadeOutListener
import dssl.client.extensions.glide
import dssl.client.util.glide.ProgressTarget
import dssl.client.widgets.DragDismissContainer
import dssl.client.widgets.LoadingProgressView

class ScreenImageDownloader : Screen(), DragDismissDelegate, DragDismissChild, InteractivePage {

    private var imageUrl: String? by argumentsOrNull()
    private var thumbnailUrl: String? by argumentsOrNull()
    /**
     * It is both the Glide model holder and the receiver of progress, ready and error callbacks
     * that drive the indicator and zoom.
     */
    private lateinit var target: MyProgressTarget<String?, Drawable>
    /**
     * Kept so onDestroyView can detach the delegate and child that onViewCreated set.
     */
    private var dismissRoot: DragDismissContainer? = null

    init {
        setSectionId(R.layout.screen_image_downloader)
    }

    /**
     * Runs the DragDismissDelegate default behaviour with no extra steps.
     */
    override fun onDismissStarted() {
        super<DragDismissDelegate>.onDismissStarted()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as? DragDismissContainer)?.let {
            it.dragDismissDelegate = this
            it.dragDismissChild = this
        }
        // Only a DragDismissContainer root gets the delegate and child links; any other root
        // leaves this null, so onDestroyView's cleanup is skipped.
        dismissRoot = (view as? DragDismissContainer)
        // The target wraps the ZoomImageView and takes the argument URL as its model;
        // startDownloadingImage loads from target.model.
        target = MyProgressTarget(DrawableImageViewTarget(requireView().findViewById<ZoomImageView>(R.id.imageView)), imageUrl)
        // onConnecting turns clicks off and onError turns them back on, so tapping retries a
        // failed load.
        requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).setOnClickListener {
            startDownloadingImage()
        }
    }

    override fun onStart() {
        super.onStart()

        // Starts only when the page is visible; an unseen page relies on onPageEnabled instead.
        if (userVisibleHint) {
            startDownloadingImage()
        }
    }

    override fun onStop() {
        // Clearing the target before super.onStop cancels any running request while the view still
        // exists.
        stopDownloadingImage()
        super.onStop()
    }

    override fun onDestroyView() {
        // Removes the links set in onViewCreated so the container no longer calls back into this
        // fragment after its view is gone.
        dismissRoot?.let {
            it.dragDismissDelegate = null
            it.dragDismissChild = null
        }
        super.onDestroyView()
    }

    override val draggableView: View get() = requireView().findViewById<FrameLayout>(R.id.image_downloader_container)

    override val staticViewGroup: List<View> get() = emptyList()

    override fun isFullscreen(): Boolean = isLandscapeOrientation

    override fun isSupportOrientationChanges(): Boolean = true

    /**
     * Drag-to-dismiss may begin only when the image is fully zoomed out, so a drag on a zoomed
     * image is not taken as a dismiss.
     */
    override fun shouldStartDismiss(): Boolean {
        val imageView = requireView().findViewById<ZoomImageView>(R.id.imageView)
        return imageView.isZoomedOut
    }

    override fun onDismissCompleted() {
        navigateBack()
    }

    override fun onDismissCanceled() = Unit

    override fun onDismissProgress(progress: Float) = Unit

    override fun onDismissProgressChanged(progress: Float) {
        // Fades the backdrop four times faster than the drag: progress 0 gives alpha 255, 0.125
        // gives 1 - 0.5 = 0.5 and alpha 127, and 0.25 or more clamps to 0.
        val alpha = (255 * (1 - (progress * 4)).coerceIn(0f, 1f)).toInt()
        val background = requireView().findViewById<FrameLayout>(R.id.image_downloader_container).background
        // mutate keeps the alpha change from affecting other drawables that share the same
        // constant state.
        background?.mutate()?.alpha = alpha
    }

    override fun onPageSelected(selected: Boolean) = Unit

    override fun onPageEnabled() {
        startDownloadingImage()
    }

    override fun onPageDisabled() {
        stopDownloadingImage()
    }

    private fun startDownloadingImage() {
        val imageView = requireView().findViewById<ZoomImageView>(R.id.imageView)
        // Resets and locks zoom so gestures do not act on the placeholder or thumbnail; onComplete
        // unlocks it.
        imageView.zoomTo(1f, false)
        imageView.setAllZoomEnabled(false)

        // The thumbnail request loads thumbnailUrl while the full image is fetched, with a
        // cross-fade when the full image arrives.
        glide
            .load(target.model)
            .placeholder(R.drawable.alarm_image_placeholder)
            .error(R.drawable.alarm_image_error)
            .thumbnail(glide.load(thumbnailUrl))
            .transition(DrawableTransitionOptions.withCrossFade())
            .intoProgressTarget(target)
    }

    private fun stopDownloadingImage() {
        // Clearing the target cancels its request and releases the resource Glide loaded into it.
        glide.clear(target)
    }

    private fun ZoomImageView.setAllZoomEnabled(enabled: Boolean) {
        setZoomEnabled(enabled)
        setDoubleTapZoomEnabled(enabled)
    }

    private inner class MyProgressTarget<T, Z>(
        target: Target<Z>,
        model: T
    ) : ProgressTarget<T, Z>(target, model) {

        /**
         * Progress granularity handed to ProgressTarget, set to 5 percent.
         */
        override val granularityPercentage: Float = PROGRESS_GRANULARITY_PERCENTAGE

        override fun onConnecting() {
            // Blocks retry taps while a request is in flight.
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).state = LoadingProgressView.State.WAITING
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).isClickable = false
        }

        override fun onDownloaded() = Unit

        override fun onDownloading(bytesRead: Long, expectedLength: Long) {
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).state = LoadingProgressView.State.PROGRESS
            // Byte counts are narrowed to Int for the indicator's total and current values.
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).progressTotalValue = expectedLength.toInt()
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).progressValue = bytesRead.toInt()
        }

        override fun onResourceReady(resource: Z, transition: Transition<in Z>?) {
            super.onResourceReady(resource, transition)
            // Resets zoom after the final drawable is set so the new image starts unzoomed.
            requireView().findViewById<ZoomImageView>(R.id.imageView).zoomTo(1f, false)
        }

        override fun onComplete() {
            requireView().findViewById<ZoomImageView>(R.id.imageView).setAllZoomEnabled(true)

            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).state = LoadingProgressView.State.DONE
            // The indicator shows DONE, then after 800 ms fades to alpha 0, with FadeOutListener
            // given View.INVISIBLE for the end state.
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).animate()
                .alpha(0f)
                .setListener(FadeOutListener(requireView().findViewById(R.id.loadingIndicator), View.INVISIBLE))
                .setStartDelay(800L)
                .start()
        }

        override fun onError(t: Throwable?) {
            // Clickable again so the listener set in onViewCreated can restart the download.
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).isClickable = true
            requireView().findViewById<LoadingProgressView>(R.id.loadingIndicator).state = LoadingProgressView.State.FAIL
        }
    }

    companion object {
        private const val PROGRESS_GRANULARITY_PERCENTAGE = 5f

        /**
         * Both URLs are optional and are stored through the argumentsOrNull delegates; a null
         * imageUrl leaves target.model null.
         */
        @JvmStatic
        fun newInstance(imageUrl: String? = null, thumbnailUrl: String? = null): ScreenImageDownloader =
            ScreenImageDownloader().apply {
                this.imageUrl = imageUrl
                this.thumbnailUrl = thumbnailUrl
            }
    }
}
