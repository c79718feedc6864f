/*
 * Shows up to four thumbnails in a fixed grid, each loaded with Glide from a full URL plus a
 * preview URL. setThumbnails fills the slots first, then setThumbnailsCount hides the unused
 * slots. When there are more thumbnails than slots, it also fades thumbnailImage2 and shows a
 * counter. The last applied count is cached, so repeated calls with the same size skip the hide
 * and counter work.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import dssl.client.R
import dssl.client.extensions.glide

class GroupedThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * previewUrl is passed as Glide's thumbnail request, so it shows until the full url has
     * loaded; either one may be null.
     */
    data class Thumbnail(val url: String?, val previewUrl: String? = null)

    companion object {
        private const val FADED_ALPHA = 0.2f
        private const val FULL_ALPHA = 1.0f
    }

    private val images: List<ImageView>

    private val remainingThumbnailsImage : ImageView
    private var thumbnailsCount = 0

    init {
        inflate(context, R.layout.grouped_thumbnail_view, this)
        images = listOf(
            findViewById(R.id.thumbnailImage0),
            findViewById(R.id.thumbnailImage1),
            findViewById(R.id.thumbnailImage2),
            findViewById(R.id.thumbnailImage3)
        )

        // This view is also the third entry of images, so it both shows a thumbnail and is the one
        // faded when the counter appears.
        remainingThumbnailsImage = findViewById(R.id.thumbnailImage2)
    }

    private fun setThumbnailsCount(newThumbnailsCount: Int) {
        // An unchanged count returns early, so slot visibility and the counter text are only
        // recomputed when the size changes.
        if (this.thumbnailsCount == newThumbnailsCount) return

        this.thumbnailsCount = newThumbnailsCount

        // Slots from index newThumbnailsCount onward are hidden and their Glide requests cleared;
        // with 0, all four are cleared.
        images.drop(newThumbnailsCount).forEach {
            it.isVisible = false
            glide.clear(it)
        }

        // Example: 6 thumbnails give 2 here and the counter text is built from 3. Four or fewer
        // give 0 or less, so the counter is hidden and full opacity is restored.
        val remainingCount = newThumbnailsCount - images.size

        if (remainingCount > 0) {
            remainingThumbnailsImage.alpha = FADED_ALPHA

            val counter = findViewById<TextView>(R.id.remainingThumbnailsCounter)
            counter.isVisible = true
            counter.text = counter.resources.getString(R.string.grouped_thumbnail_view_remaining_count_prefix, remainingCount + 1)
        } else {
            remainingThumbnailsImage.alpha = FULL_ALPHA
            findViewById<TextView>(R.id.remainingThumbnailsCounter).isVisible = false
        }
    }

    fun setThumbnails(thumbnails: List<Thumbnail>) {
        // zip stops at the shorter list, so at most four thumbnails are loaded and any extra
        // entries only raise the count.
        thumbnails.zip(images).forEach { (thumbnail, imageView) ->
            imageView.isVisible = true
            glide
                .load(thumbnail.url)
                .thumbnail(glide.load(thumbnail.previewUrl))
                .centerCrop()
                .placeholder(R.drawable.alarm_image_placeholder)
                .error(R.drawable.alarm_image_error)
                .into(imageView)
        }

        setThumbnailsCount(thumbnails.size)
    }

    fun reset() {
        // Hides and clears every slot and the counter, unless the cached count is already 0, in
        // which case nothing happens.
        setThumbnailsCount(0)
    }
}
