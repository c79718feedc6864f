/*
 * Plays a GIF resource by decoding it into a Movie and redrawing it on a timer. setGif starts the
 * loop by posting this view as a Runnable, run invalidates and reposts itself every 40 ms, and
 * onDraw picks the frame from the time elapsed since the start. stopAnimation clears the movie,
 * which ends the loop. Detaching removes the pending post, and attaching posts again if a movie is
 * still set.
 */
package dssl.client.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * ImageView that can play an animated GIF resource. It redraws itself as a Runnable posted once a
 * frame while the animation runs; a resource that is no animation is shown as a plain image.
 */
@Suppress("DEPRECATION")
class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr), Runnable {

    private var movie: Movie? = null
    private var movieStart = 0L

    val isAnimating: Boolean
        get() = movie != null

    fun setGif(@DrawableRes resId: Int) {
        stopAnimation()
        val decoded = resources.openRawResource(resId).use { Movie.decodeStream(it) }
        // A stream that cannot be decoded, or one with no duration such as a single still image,
        // is shown as an ordinary resource.
        if (decoded == null || decoded.duration() <= 0) {
            setImageResource(resId)
            return
        }

        // Movie frames are drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        movie = decoded
        movieStart = SystemClock.uptimeMillis()
        post(this)
    }

    fun stopAnimation() {
        movie = null
        removeCallbacks(this)
        invalidate()
    }

    override fun run() {
        // Ends the loop once the movie has been cleared.
        if (movie == null) return
        invalidate()
        postDelayed(this, FRAME_DELAY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (movie != null) post(this)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(this)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val movie = movie ?: return super.onDraw(canvas)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0 || movie.width() <= 0 || movie.height() <= 0) return

        // Loops the movie: with a 1000 ms duration, 2350 ms after the start shows the frame at 350
        // ms.
        movie.setTime(((SystemClock.uptimeMillis() - movieStart) % movie.duration()).toInt())

        // Scaled to fit and centred, keeping the frame's proportions.
        val scale = minOf(contentWidth.toFloat() / movie.width(), contentHeight.toFloat() / movie.height())
        val saveCount = canvas.save()
        canvas.translate(
            paddingLeft + (contentWidth - movie.width() * scale) / 2f,
            paddingTop + (contentHeight - movie.height() * scale) / 2f
        )
        canvas.scale(scale, scale)
        movie.draw(canvas, 0f, 0f)
        canvas.restoreToCount(saveCount)
    }

    companion object {
        private const val FRAME_DELAY = 40L
    }
}
