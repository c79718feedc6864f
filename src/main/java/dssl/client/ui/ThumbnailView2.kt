/*
 * Shows a channel's thumbnail in a ViewSwitcher with two image children and refreshes it about
 * once a minute through Glide. Setting channelId clears both children, marks the next pass as the
 * first and starts a coroutine loop on the main thread. On the first pass the loop loads a
 * cache-only copy, keyed by the stored timestamp, into the visible child. Every pass requests a
 * fresh image into the hidden child, and the listeners switch children and save the timestamp on
 * success. Detaching cancels the loop, and attaching again restarts it only if it was cancelled.
 */
package dssl.client.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import dssl.client.R
import dssl.client.common.transformations.FitView
import dssl.client.common.transformations.FixedRatio
import dssl.client.extensions.launchAtMain
import dssl.client.restful.ChannelId
import dssl.client.util.glide.GlideApp
import dssl.client.util.glide.GlideRequest
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.io.ByteBuffer

class ThumbnailView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewSwitcher(context, attrs) {

    companion object {
        private const val THUMBNAIL_PREFERENCES = "thumbnail_preferences"
        /**
         * Serves as both the loop delay and the divisor that turns the clock into a per-minute
         * bucket for the cache signature.
         */
        private const val DEFAULT_UPDATE_INTERVAL_MS = 60000L
        private const val FULL_ALPHA = 1F
        private const val FADED_ALPHA = 0.2F
    }

    var channelId: ChannelId? = null
        set(value) {
            // Assigning the same channel again does not clear the images or restart the loop.
            if (field == value) return
            field = value
            // Must run before startUpdates so that isFirstLoad is already true when the loop makes
            // its first pass.
            dropState()

            if (value == null) return
            startUpdates()
        }

    var isFaded: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Both children are set so that the one switched in next shows the same fade.
            imageList.forEach {
                it.alpha = when {
                    value -> FADED_ALPHA
                    else -> FULL_ALPHA
                }
            }
        }

    /**
     * Read each time requestOptions is built, so a change only affects loads that start
     * afterwards, and only when the ratio flag is true.
     */
    var ratioDisplayOptions: DisplayOptions = DisplayOptions.KeepImageAspectRatio

    /**
     * Set by dropState and cleared by the first loop pass, so the cache-only load runs once per
     * channel assignment or restart after dropState.
     */
    private var isFirstLoad = false
    private var updateJob: Job? = null

    private var imageList: List<AppCompatImageView> = listOf(
        AppCompatImageView(context),
        AppCompatImageView(context)
    )

    private val thumbnailPreferences =
        context.getSharedPreferences(THUMBNAIL_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing was stored for this channel, and that value also keys a signature.
     */
    private val lastUpdatedTimestamp: Long
        get() = thumbnailPreferences.getLong(channelId?.getChannelId(), 0)

    /**
     * Built anew on each access, so it follows the current ratioDisplayOptions and flag.
     */
    private val requestOptions: RequestOptions
        get() = RequestOptions()
            .error(errorPlaceholder)
            .also { requestOptions ->
                if (!useTrassirRatio) {
                    requestOptions.centerCrop()
                    return@also
                }

                when (val option = ratioDisplayOptions) {
                    DisplayOptions.FitView -> requestOptions.transform(FitView())
                    DisplayOptions.KeepImageAspectRatio -> requestOptions.centerInside()
                    is DisplayOptions.UseFixedRatio -> requestOptions.transform(FixedRatio(option.ratio))
                }
            }

    private var errorPlaceholderAlpha = 0.2f
    private val thumbnailLayoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    private var placeholderTint: ColorStateList? = null
    private var errorPlaceholder: Drawable? = null
    private var useTrassirRatio: Boolean = false

    init {
        // Goes through the overridden addView, so the first child is visible and the second starts
        // invisible.
        imageList.forEach { view -> addView(view, thumbnailLayoutParams) }

        context.obtainStyledAttributes(attrs, R.styleable.ThumbnailView2, 0, 0).apply {
            placeholderTint = getColorStateList(R.styleable.ThumbnailView2_alternateSrcCompatTint)
            errorPlaceholder = getDrawable(R.styleable.ThumbnailView2_errorPlaceholder)
            errorPlaceholderAlpha = getFloat(R.styleable.ThumbnailView2_errorAlpha, 0.2f)
            useTrassirRatio = getBoolean(R.styleable.ThumbnailView2_convertToTrassirRatio, false)
            recycle()
        }

        setTransition()
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams?) {
        super.addView(child, params)
        // childCount already includes the new child, so only the first child added gets VISIBLE.
        child.visibility = if (childCount == 1) View.VISIBLE else View.INVISIBLE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateJob?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A loop that never started (null job) is not started here, but one stopped by stopUpdates
        // or a detach is.
        if (updateJob?.isCancelled == true) {
            startUpdates()
        }
    }

    fun startUpdates() {
        // Cancelling first keeps a single loop per view, so two loops never write into the same
        // children.
        updateJob?.cancel()
        updateJob = GlobalScope.launch(Dispatchers.Main) {
            while (true) {
                // On the first pass show the cached thumbnail while the fresh one loads
                if (isFirstLoad) {
                    isFirstLoad = false
                    // Uses the bucket saved by the last successful remote load, so this cache-only
                    // request can only hit an image that an earlier pass stored.
                    getGlideRequest(lastUpdatedTimestamp)
                        .listener(CachedThumbnailAvailableListener())
                        .onlyRetrieveFromCache(true)
                        .into(currentView as ImageView)
                }
                // Loads within one minute share a key. For example, 125000 ms / 60000 = 2, so any
                // time up to 179999 ms gives bucket 2, and a new minute forces a new key.
                val updateTimeStamp = System.currentTimeMillis() / DEFAULT_UPDATE_INTERVAL_MS
                getGlideRequest(updateTimeStamp)
                    .listener(RemoteThumbnailAvailableListener(updateTimeStamp))
                    .into(nextView as ImageView)

                // The delay is where cancellation stops the loop.
                delay(DEFAULT_UPDATE_INTERVAL_MS)
            }
        }
    }

    fun stopUpdates() {
        updateJob?.cancel()
    }

    private fun getGlideRequest(timestamp: Long): GlideRequest<Bitmap> {
        return GlideApp.with(context)
            .asBitmap()
            .load(channelId)
            .apply(requestOptions)
            .signature(LastUpdateSignature(timestamp))
    }

    private fun setTransition() {
        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
    }

    private fun dropState() {
        // The views are cleared in a posted coroutine, while the two flags below change at once.
        GlobalScope.launchAtMain {
            context?.let {
                imageList.forEach { view ->
                    GlideApp.with(it).clear(view)
                    view.setImageDrawable(null)
                }
            }
        }
        isFirstLoad = true
        // Uses the setter, so both children go back to full alpha.
        isFaded = false
    }

    sealed class DisplayOptions {
        object KeepImageAspectRatio : DisplayOptions()
        object FitView : DisplayOptions()
        data class UseFixedRatio(val ratio: Float) : DisplayOptions()
    }

    inner class RemoteThumbnailAvailableListener(private val updateTimestamp: Long) :
        ThumbnailAvailableListener() {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            // The switch happens only if the visible child has nothing, for example after a cache
            // miss. An earlier thumbnail stays visible when a refresh fails.
            val imageView = currentView as ImageView
            if (imageView.drawable == null) {
                updateThumbnailView(false)
                showNext()
            }
            // Returning false lets Glide put the error placeholder into the target.
            return false
        }

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // The base call clears the tint and restores the alpha on both children before the
            // switch.
            val res =
                super.onResourceReady(resource, model, target, dataSource, isFirstResource)
            channelId?.let { channelId ->
                with(thumbnailPreferences.edit()) {
                    // Saves the bucket of this load, so a later first pass asks the cache for the
                    // same signature.
                    putLong(channelId.getChannelId(), updateTimestamp)
                    apply()
                }
            }
            // Fades in the freshly filled child. The child that was shown becomes the target of
            // the next pass.
            showNext()
            return res
        }
    }

    inner class CachedThumbnailAvailableListener :
        ThumbnailAvailableListener() {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            // No switch happens here, because the remote request for the other child is still
            // pending.
            val imageView = currentView as ImageView
            if (imageView.drawable == null) {
                updateThumbnailView(false)
            }
            return false
        }
    }

    abstract inner class ThumbnailAvailableListener : RequestListener<Bitmap> {

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            updateThumbnailView(true)
            return false
        }

        /**
         * Applies to both children: the tint is cleared once an image has loaded, and
         * placeholderTint is used on failure so the placeholder is tinted.
         */
        protected fun updateThumbnailView(loaded: Boolean) {
            imageList.forEach {
                it.setSupportImageTintList(
                    when {
                        loaded -> null
                        else -> placeholderTint
                    }
                )
                it.alpha = when {
                    isFaded -> FADED_ALPHA
                    else -> FULL_ALPHA
                }
            }
        }
    }

    /**
     * Being a data class gives equals and hashCode by timestamp, which Glide uses to match memory
     * cache entries along with the disk key.
     */
    private data class LastUpdateSignature(val updateTimestamp: Long) : Key {
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // The timestamp goes into the digest as 8 bytes, so each bucket makes its own disk
            // cache key.
            val buffer = ByteBuffer.allocate(8).putLong(updateTimestamp).array()
            messageDigest.update(buffer)
        }
    }

}
