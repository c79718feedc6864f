/*
 * Draws one filled or outlined circle centered in the view, which BlinkingLoader uses as a dot.
 * The color setter writes into paint and redraws, so an ObjectAnimator on color recolors it frame
 * by frame. The measured size follows radius, stroke width and padding.
 */
package dssl.client.video.v2.videoview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.Dimension
import dssl.client.R

/**
 * @param [context] Context& View Context in which the view is running
 * @param [attrs] AttributeSet The attributes of the XML tag that is inflating the view
 * @param [defStyleAttr] Default style attributes to be applied to this view.
 * If 0, no style attributes will be applied.
 */
class BlinkingView : View {

    @Dimension
    var radius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Changing this alone leaves paint untouched; resetView copies it across.
     */
    var strokeWidth: Float =
        DEFAULT_STROKE_WIDTH

    /**
     * The initial value comes from a color resource and does not run the setter. Later
     * assignments, animated ones included, update paint and invalidate.
     */
    @ColorInt
    @Suppress("DEPRECATION")
    var color: Int = resources.getColor(DEFAULT_COLOR)
        set(value) {
            field = value
            paint.color = color
            invalidate()
        }

    /**
     * Changes the paint style without invalidating, so the change shows on the next redraw.
     */
    var filled: Boolean = true
        set(value) {
            field = value
            paint.style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
        }

    /**
     * Replaced by an anti-aliased Paint in the three-argument constructor, which the
     * two-argument constructor delegates to; the one-argument constructor keeps this plain Paint.
     */
    var paint: Paint = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Attributes are applied through the setters against the plain Paint first. The
        // anti-aliased Paint below then copies the resulting stroke width, color and style.
        context.obtainStyledAttributes(attrs, R.styleable.DuCircleView).run {
            try {
                radius = getDimensionPixelSize(R.styleable.DuCircleView_duc_radius, DEFAULT_RADIUS).toFloat()
                color = getInt(R.styleable.DuCircleView_duc_color, color)
                filled = getBoolean(R.styleable.DuCircleView_duc_filled, true)
            } finally {
                recycle()
            }
        }

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = this@BlinkingView.strokeWidth
            color = this@BlinkingView.color
            style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
        }
    }

    /**
     * BlinkingLoader calls this to restore radius r and color c after stopping. strokeWidth is
     * pushed into paint by hand because its property has no setter.
     */
    fun resetView(r: Int, c: Int) {
        radius = r.toFloat()
        strokeWidth = DEFAULT_STROKE_WIDTH
        color = c
        paint.strokeWidth = strokeWidth
    }

    /**
     * The size computed by super.onMeasure is replaced by the circle-based sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * EXACTLY uses the given size. Otherwise the size is the diameter plus padding and both
     * strokes, capped under AT_MOST. With radius 20, stroke 3 and no padding that is 40 + 6 = 46
     * px, or 40 under AT_MOST 40.
     */
    private fun measureHeight(measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = 2 * radius.toInt() + paddingTop + paddingBottom + 2 * strokeWidth.toInt()
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }

        return result
    }

    /**
     * Same rule as measureHeight, using horizontal padding.
     */
    private fun measureWidth(measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = 2 * radius.toInt() + paddingLeft + paddingRight + 2 * strokeWidth.toInt()
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }

        return result
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The center is half the size by shift, so 46 gives 23. The drawn radius is radius minus
        // strokeWidth, 20 - 3 = 17, which keeps the circle inside the measured box.
        canvas.drawCircle(
            (width shr 1).toFloat(),
            (height shr 1).toFloat(),
            radius - strokeWidth,
            paint
        )
    }

    companion object {
        private const val DEFAULT_RADIUS = 50
        private const val DEFAULT_STROKE_WIDTH = 3f
        @ColorRes
        private val DEFAULT_COLOR = R.color.progressIdleColor
    }
}
