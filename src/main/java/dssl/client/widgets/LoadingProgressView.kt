/*
 * A round loading indicator that draws one of five states. IDLE, DONE and FAIL draw a drawable
 * stretched over the view; WAITING and PROGRESS draw a CircularProgressDrawable arc, and PROGRESS
 * adds the progress as text. Setting state starts either the drawable's own spinner (WAITING) or a
 * repeating ValueAnimator (PROGRESS) that moves the arc toward progressValue / progressTotalValue.
 * While an arc is drawn, each onDraw posts another invalidate, so the view redraws every frame
 * until the state changes. Appearance comes first from dimension resources and is then overridden
 * by the LoadingProgressView styled attributes.
 */
package dssl.client.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import dssl.client.R
import dssl.client.util.StringUtils

import kotlin.math.max
import kotlin.math.min

class LoadingProgressView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {

    enum class State { IDLE, WAITING, PROGRESS, DONE, FAIL }

    companion object {
        /**
         * These are the values expected from the showProgressMode attribute; any other value draws
         * no text.
         */
        const val HIDE_LOADING_PROGRESS = 0
        const val SHOW_LOADING_PROGRESS_AS_PERCENTAGE = 1
        const val SHOW_LOADING_PROGRESS_AS_BYTES = 2

        /**
         * Length of one 0-to-1 sweep of progressRotation; the animator repeats it without end.
         */
        private const val ANIMATE_DURATION_IN_MILLISECONDS = 1080L
    }

    private val textBounds: Rect = Rect()
    private val indicatorDrawable: CircularProgressDrawable = CircularProgressDrawable(context)
    /**
     * Placeholder values: updateIndicatorBounds overwrites both the radius and the center from the
     * view size.
     */
    private var indicatorRadius = 12f
    private val indicatorCenter = PointF(indicatorRadius, indicatorRadius)
    private val progressValueAnimator: ValueAnimator
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    var state = State.IDLE
        set(value) {
            if (field == value) return
            field = value
            when (value) {
                // The drawable animates itself here, and the trim animator is ended.
                State.WAITING -> {
                    indicatorDrawable.start()
                    progressValueAnimator.end()
                }
                State.PROGRESS -> {
                    progressValueAnimator.start()
                    indicatorDrawable.stop()
                }
                State.FAIL -> {
                    progressValueAnimator.end()
                    indicatorDrawable.stop()
                }
                else -> {
                    progressValueAnimator.end()
                    indicatorDrawable.stop()
                }
            }

            postInvalidate()
        }

    var progressValue = 0
        set(value) {
            if (field == value) return

            // coerceIn throws if progressTotalValue is negative. For example, 150 with a total of
            // 100 is stored as 100.
            val requiredValue = value.coerceIn(0, progressTotalValue)
            field = requiredValue
            postInvalidate()
        }

    var progressTotalValue = 100
        set(value) {
            if (field == value) return

            field = value
            // Goes through the progressValue setter, which redraws only if the value actually
            // drops; raising the total does not redraw by itself.
            progressValue = min(progressValue, value)
        }

    var showProgressMode = HIDE_LOADING_PROGRESS
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    var textSize = 0f
        set(value) {
            // There is no equality check, so each assignment reaches the paint; the init block
            // relies on this to push the defaults into textPaint and the drawable.
            field = value
            textPaint.textSize = value
        }

    var textColor = Color.WHITE
        set(value) {
            field = value
            textPaint.color = value
        }

    var rimColor = Color.BLUE
        set(value) {
            field = value
            indicatorDrawable.setColorSchemeColors(value)
        }

    var rimWidth = 0f
        set(value) {
            field = value
            indicatorDrawable.strokeWidth = value
            // The radius depends on the stroke width, so the bounds are recomputed. During init
            // the size is still 0, and onSizeChanged corrects the bounds later.
            updateIndicatorBounds()
        }

    private var idleStateDrawable: Drawable? = null
    private var doneStateDrawable: Drawable? = null
    private var failStateDrawable: Drawable? = null

    init {
        progressValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = DecelerateInterpolator()
            duration = ANIMATE_DURATION_IN_MILLISECONDS
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                // progressRotation is the eased 0..1 fraction of the current cycle and also serves
                // as the largest trim step for this frame.
                indicatorDrawable.progressRotation = it.animatedValue as Float

                // This is the target arc length; for example, 40 of 100 gives 0.4.
                var needEndTrim = progressValue / progressTotalValue.toFloat()
                // do not moving backwards
                if (indicatorDrawable.endTrim > needEndTrim) {
                    // A lower target is approached by at most progressRotation per frame: endTrim
                    // 0.6, target 0.4 and rotation 0.1 give 0.5.
                    needEndTrim = max(indicatorDrawable.endTrim - indicatorDrawable.progressRotation, needEndTrim)
                }

                // animation effect trim (!)
                var endTrim = if (indicatorDrawable.endTrim < needEndTrim) {
                    // Growth is capped the same way: endTrim 0.1, target 0.4 and rotation 0.2 give
                    // 0.3.
                    min(indicatorDrawable.endTrim + indicatorDrawable.progressRotation, needEndTrim)
                } else needEndTrim

                // need keep at least 1 percent
                endTrim = max(0.01f, endTrim)

                // correct start
                val startTrim = max(0f, indicatorDrawable.startTrim - indicatorDrawable.progressRotation)

                // The start is pulled back toward 0 by the same step, so the arc settles to run
                // from 0 to the progress fraction.
                indicatorDrawable.setStartEndTrim(startTrim, endTrim)
            }
        }

        // Resource defaults are assigned before the attributes are read, and the attributes fall
        // back to them.
        textSize = resources.getDimension(R.dimen.loading_progress_text_size)
        rimWidth = resources.getDimension(R.dimen.loading_progress_rim_width)

        context.obtainStyledAttributes(attributeSet, R.styleable.LoadingProgressView, 0, 0).also {
            // The total is read before the value, so the value is clamped against the configured
            // total rather than the default 100.
            progressTotalValue = it.getInteger(R.styleable.LoadingProgressView_progressTotal, progressTotalValue)
            progressValue = it.getInteger(R.styleable.LoadingProgressView_progressValue, progressValue)
            showProgressMode = it.getInt(R.styleable.LoadingProgressView_showProgressMode, showProgressMode)

            textColor = it.getColor(R.styleable.LoadingProgressView_progressTextColor, textColor)
            textSize = it.getDimension(R.styleable.LoadingProgressView_progressTextSize, textSize)

            rimColor = it.getColor(R.styleable.LoadingProgressView_rimColor, rimColor)
            rimWidth = it.getDimension(R.styleable.LoadingProgressView_rimWidth, rimWidth)

            idleStateDrawable = it.getDrawable(R.styleable.LoadingProgressView_idleStateDrawable)
            doneStateDrawable = it.getDrawable(R.styleable.LoadingProgressView_doneStateDrawable)
            failStateDrawable = it.getDrawable(R.styleable.LoadingProgressView_failStateDrawable)

            it.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (state) {
            // IDLE, DONE and FAIL draw their drawable over the whole view, or nothing when that
            // attribute was not set.
            State.IDLE -> drawButtonBackground(canvas, idleStateDrawable)

            State.WAITING -> drawProgressIndication(canvas)

            State.PROGRESS -> {
                drawProgressIndication(canvas)
                drawProgressTextValues(canvas)
            }

            State.DONE -> drawButtonBackground(canvas, doneStateDrawable)

            State.FAIL -> drawButtonBackground(canvas, failStateDrawable)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateIndicatorBounds()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onDetachedFromWindow ends the animator, so a view reattached while still in PROGRESS
        // restarts it here.
        if (state == State.PROGRESS && !progressValueAnimator.isStarted) progressValueAnimator.start()
    }

    override fun onDetachedFromWindow() {
        progressValueAnimator.end()
        super.onDetachedFromWindow()
    }

    private fun updateIndicatorBounds() {
        indicatorCenter.set(width * .5F, height * .5F)
        // Example: a 100x80 view with paddingBottom 4 and rimWidth 6 gives center (50,40), radius
        // 40 - 4 - 3 = 33 and bounds (17, 7, 83, 73). Half the stroke is subtracted so the rim
        // stays inside the view.
        indicatorRadius = min(indicatorCenter.x, indicatorCenter.y) - paddingBottom - rimWidth / 2
        indicatorDrawable.setBounds(
            (indicatorCenter.x - indicatorRadius).toInt(),
            (indicatorCenter.y - indicatorRadius).toInt(),
            (indicatorCenter.x + indicatorRadius).toInt(),
            (indicatorCenter.y + indicatorRadius).toInt()
        )
    }

    private fun drawProgressIndication(canvas: Canvas) {
        val centerX = pivotX
        val centerY = pivotY
        val saveCount = canvas.save()
        try {
            // Rotating -90 degrees about the pivot, which is the view center unless changed, moves
            // the start of the arc to the top.
            canvas.rotate(-90F, centerX, centerY)
            indicatorDrawable.draw(canvas)
        } finally {
            // Restored in finally so the rotation does not carry over into later drawing.
            canvas.restoreToCount(saveCount)
        }

        // Schedules the next frame, which keeps the spinner and trim animation moving while in
        // WAITING or PROGRESS.
        postInvalidate()
    }

    private fun drawProgressTextValues(canvas: Canvas) {
        val progressAsText = when (showProgressMode) {
            // The result is truncated; for example, 40 of 160 gives 25%.
            SHOW_LOADING_PROGRESS_AS_PERCENTAGE -> (progressValue * 100F / progressTotalValue).toInt().toString() + "%"
            SHOW_LOADING_PROGRESS_AS_BYTES -> StringUtils.readableFileSize(progressValue.toLong()) + "/" + StringUtils.readableFileSize(progressTotalValue.toLong())
            else -> return
        }

        textPaint.getTextBounds(progressAsText, 0, progressAsText.length, textBounds)
        canvas.drawText(
            progressAsText,
            indicatorCenter.x,
            indicatorCenter.y - textBounds.exactCenterY(),
            textPaint
        )
    }

    private fun drawButtonBackground(canvas: Canvas, backgroundDrawable: Drawable?) {
        if (backgroundDrawable == null) return
        backgroundDrawable.setBounds(0, 0, width, height)
        backgroundDrawable.draw(canvas)
    }
}
