/*
 * Draws a circular progress pie over an optional wrapped drawable. The level sets the sweep angle.
 * Each draw paints the wrapped drawable, then an outline oval and a translucent filled wedge that
 * starts at the top of the circle. A bounds change sizes the wrapped drawable and builds the
 * rectangles used by draw, so bounds must be set before the first draw. The nested listener
 * resizes any drawable from an animator's float value.
 */
package dssl.client.widgets

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

@Suppress("SameParameterValue")
class PieProgressDrawable(val drawable: Drawable?) : Drawable() {
    companion object {
        /**
         * The canvas is rotated by this much around the centre so that angle 0 of the arc sits at
         * 12 o'clock instead of 3 o'clock.
         */
        const val ROTATE_DEGREES = -90F
        /**
         * Each level unit gives 3.6 degrees: level 25 gives 90 degrees and level 100 gives a full
         * circle.
         */
        const val ANGLE_MULTIPLIER = 360F / 100F
        /**
         * The fill alpha on a 0 to 255 scale, applied in draw on every frame.
         */
        const val ALPHA = 155
        const val ANIM_DURATION = 400
        const val ANIM_SCALE_MIN = 0.85F
        const val ANIM_SCALE_MAX = 1F
    }

    /**
     * These are assigned only in onBoundsChange, so calling draw earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var boundsF: RectF
    private lateinit var innerBoundsF: RectF
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The current sweep in degrees, derived from the level.
     */
    private var drawTo = 0F

    fun setColor(@ColorInt color: Int) {
        paint.color = color
    }

    /**
     * Returns true and invalidates only when the sweep actually changes, so setting the same level
     * again does not redraw.
     */
    override fun onLevelChange(level: Int): Boolean {
        val values = level * ANGLE_MULTIPLIER
        val changed = values != drawTo
        drawTo = values
        if (changed) {
            invalidateSelf()
        }
        return changed
    }

    override fun draw(canvas: Canvas) {
        // The wrapped drawable is drawn first and unrotated, so the pie sits on top of it.
        drawable?.draw(canvas)

        val centerX = bounds.centerX().toFloat()
        val centerY = bounds.centerY().toFloat()

        // Restoring to saveCount in finally keeps the rotation from leaking into later drawing on
        // this canvas, even if a draw call throws.
        val saveCount = canvas.save()
        canvas.rotate(ROTATE_DEGREES, centerX, centerY)
        try {
            paint.style = Paint.Style.STROKE
            canvas.drawOval(boundsF, paint)

            paint.style = Paint.Style.FILL
            paint.alpha = ALPHA
            // Passing useCenter as true closes the arc through the centre, so it draws a wedge
            // rather than a curved line.
            canvas.drawArc(innerBoundsF, 0F, drawTo, true, paint)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        innerBoundsF = RectF(bounds)
        boundsF = innerBoundsF
        drawable?.bounds = bounds

        // The inset is half the stroke width on each side. A width of 4 gives an inset of 2, and
        // Paint's default width of 0 gives none.
        val offset = paint.strokeWidth / 2F
        innerBoundsF.inset(offset, offset)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity() = paint.alpha

    // Rescales the drawable's bounds by the animated scale factor.
    class PieProgressAnimatorListener(val drawable: Drawable) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val width = drawable.intrinsicWidth
            // Worked example: intrinsic width 100 and animated value 0.85 give scaled 85 and
            // offset 15, so the bounds become (15, 15, 85, 85).
            val scaled = (width * animation.animatedValue as Float).roundToInt()
            val offset = width - scaled
            drawable.setBounds(offset, offset, scaled, scaled)
        }
    }
}
