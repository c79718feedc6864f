/*
 * A horizontal range selector drawn over a value axis: two thumbs mark a start and end value, and
 * the user can drag either thumb, drag the whole selection, or tap to animate the selection there.
 * Values become pixels through rangeRect and the visible window (startRangeValue..endRangeValue),
 * which set pixelPerRangePoint in updateDrawValues. Touches go through a GestureDetector to
 * RangeGestureListener, which picks a movement type on down and applies it on scroll through
 * moveThumbBy or moveRangeBy. Those methods notify the OnRangeChangeListener list and refresh the
 * hint. dispatchDraw paints shadow, thumbs, borders, handle and the go-to arrow over the child bar
 * and hint.
 */
@file:UseExperimental(ExperimentalTime::class)

package dssl.client.widgets.timeline

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.getColorOrThrow
import androidx.core.content.res.getDrawableOrThrow
import androidx.core.graphics.translationMatrix
import androidx.core.graphics.withClip
import androidx.core.graphics.withMatrix
import androidx.core.graphics.withTranslation
import androidx.core.widget.TextViewCompat

import dssl.client.R
import dssl.client.widgets.AnimationRunnable

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime

class RangeSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Shows or hides the bar and the hint together; dispatchDraw also skips all custom drawing
     * while this is false.
     */
    var isSeekBarShown = false
        set(value) {
            field = value
            rangeBar.visibility = if (value) View.VISIBLE else View.GONE
            hintTextView.visibility = if (value) View.VISIBLE else View.GONE
            requestLayout()
            updateHintPosition()
        }

    /**
     * Pixel rectangle the visible window maps onto; it is assigned from outside and only read
     * here, and its width feeds pixelPerRangePoint on the next updateDrawValues.
     */
    var rangeRect: RectF = RectF()
    /**
     * Upper limit of the whole axis; moveRangeBy keeps the end thumb at or below it and the start
     * thumb at or above zero.
     */
    var maxRange: Float = DEFAULT_RANGE
    /**
     * Setting the centre shifts both thumbs by the difference, so the selection width stays the
     * same and moveRangeBy's clamping still applies.
     */
    var rangeCenter: Float
        get() = (startValue + endValue) / 2
        set(value) {
            moveRangeBy(value - rangeCenter)
        }

    /**
     * The window of values currently mapped onto rangeRect, changed only through setRangeValues.
     */
    private var startRangeValue: Float = 0F
    private var endRangeValue: Float = DEFAULT_RANGE

    private val visibleRange get() = endRangeValue - startRangeValue
    /**
     * Default hint turns whole seconds into minutes and zero-padded seconds, e.g. 125 gives
     * "2:05".
     */
    var hintDrawMethod: HintDrawStrategy = object : HintDrawStrategy {
        override fun formatHint(exportLength: Int): String {
            val minutes = exportLength / 60
            val seconds = "%02d".format(exportLength % 60)
            return "$minutes:$seconds"
        }
    }

    private var pixelPerRangePoint: Float = 0f
    private val thumbs: ArrayList<Thumb> = ArrayList(2)
    private val shadowZone = RectF()
    private val selectedPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint: Paint = Paint()
    private var gotoDrawable: Drawable?
    private val handleDrawable: Drawable

    private var seekBarHeight = 0
    private val rangeSeekRect = RectF()
    private val hintTextView: AppCompatTextView by lazy {
        AppCompatTextView(context).apply {
            text = "99:99"
            visibility = View.GONE
        }
    }
    private val rangeBar: View by lazy {
        View(context).apply {
            visibility = View.GONE
        }
    }

    private val gestureListener = RangeGestureListener()
    private val gestureDetector = GestureDetector(context, gestureListener).apply {
        setIsLongpressEnabled(false)
    }

    /**
     * Padding converted from dp to pixels with the screen density, e.g. 8 dp at density 2 is 16
     * px.
     */
    private val gotoDrawablePadding = GOTO_DRAWABLE_PADDING_DP * resources.displayMetrics.density
    private val startGotoDrawableRect = RectF()
    private val endGotoDrawableRect = RectF()

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        orientation = VERTICAL

        // The colour and thumb attributes are read with the OrThrow variants, so inflating without
        // them fails; gotoDrawable is the only optional drawable.
        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0)
        selectedPaint.color = attributes.getColorOrThrow(R.styleable.RangeSeekBar_rangeSelectedFill)
        shadowPaint.color = attributes.getColorOrThrow(R.styleable.RangeSeekBar_rangeShadowFill)
        thumbPaint.color = attributes.getColorOrThrow(R.styleable.RangeSeekBar_thumbTint)
        gotoDrawable = attributes.getDrawable(R.styleable.RangeSeekBar_gotoDrawable)
        val startDrawable = attributes.getDrawableOrThrow(R.styleable.RangeSeekBar_leftThumb).apply {
            setTint(thumbPaint.color)
        }
        // Inserting at index START and then END keeps thumbs ordered so the startThumb and
        // endThumb getters index the right one.
        thumbs.add(
            Thumb.START,
            Thumb(
                startDrawable,
                Thumb.START
            )
        )
        val endDrawable =
            attributes.getDrawableOrThrow(R.styleable.RangeSeekBar_rightThumb).apply {
                setTint(thumbPaint.color)
            }
        thumbs.add(Thumb.END, Thumb(endDrawable, Thumb.END))
        seekBarHeight =
            attributes.getDimensionPixelSize(R.styleable.RangeSeekBar_seekbarHeight, 0)
        rangeBar.setBackgroundColor(
            attributes.getColorOrThrow(R.styleable.RangeSeekBar_rangeBackgroundColor)
        )

        hintTextView.setTextColor(
            attributes.getColor(
                R.styleable.RangeSeekBar_android_textColor,
                Color.BLACK
            )
        )
        TextViewCompat.setTextAppearance(
            hintTextView,
            attributes.getResourceId(R.styleable.RangeSeekBar_android_textAppearance, 0)
        )
        attributes.recycle()

        // The handle keeps its intrinsic size; drawThumbs centres it inside the selection.
        handleDrawable =
            requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_scroll_handle)) {
                "Failed to load scroll handle drawable"
            }
        handleDrawable.setBounds(
            0,
            0,
            handleDrawable.intrinsicWidth,
            handleDrawable.intrinsicHeight
        )

        // Both thumbs are stretched to the bar height while keeping their intrinsic width.
        thumbs.forEach { it.setSize(height = seekBarHeight) }

        // Scales the go-to drawable to fit the bar height minus padding on top and bottom, keeping
        // its aspect ratio; e.g. bar 48 px, padding 16 px, intrinsic 24x24 gives scale 16/24 and
        // bounds 16x16.
        gotoDrawable?.let { drawable ->
            val newHeight = seekBarHeight - gotoDrawablePadding * 2
            val scale = newHeight / drawable.intrinsicHeight
            drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale).toInt(), newHeight.toInt())
        }
    }

    /**
     * The thumbs are the only source of the selected values; these getters read them live.
     */
    val startValue: Float get() = startThumb.value
    val endValue: Float get() = endThumb.value
    /**
     * Assigning a range moves only the end thumb, so the result is still clamped by
     * minSelectedRange, maxSelectedRange and endRangeValue.
     */
    var selectedRange: Float
        get() = endValue - startValue
        set(value) {
            moveThumbBy(endThumb, value - selectedRange)
        }

    /**
     * Outer pixel edges of the selection including the thumb drawables, since the start thumb is
     * drawn left of its position and the end thumb right of it.
     */
    private val selectedRangeBoundLeft: Int get() = getPosition(startThumb) - startThumb.width
    private val selectedRangeBoundRight: Int get() = getPosition(endThumb) + endThumb.width

    private val startThumb: Thumb get() = thumbs[Thumb.START]
    private val endThumb: Thumb get() = thumbs[Thumb.END]

    private fun pixelsToValues(px: Float): Float {
        return px / pixelPerRangePoint
    }

    private fun valuesToPixels(values: Float): Float {
        return values * pixelPerRangePoint
    }

    /**
     * Example: rangeRect.left 20, startRangeValue 40 and 10 px per value map coordinate 120 to 40
     * + 100/10 = 50; valueToCoordinate is the exact inverse.
     */
    private fun coordinateToValue(coordinate: Float): Float {
        return startRangeValue + pixelsToValues(coordinate - rangeRect.left)
    }

    private fun valueToCoordinate(value: Float): Float {
        return rangeRect.left + valuesToPixels(value - startRangeValue)
    }

    private fun getPosition(thumb: Thumb): Int {
        return valueToCoordinate(thumb.value).roundToInt()
    }

    /**
     * The start thumb is shifted left by its width so its right edge sits on the value, while the
     * end thumb's left edge sits on its value.
     */
    private fun getDrawPosition(thumb: Thumb): Int {
        return getPosition(thumb) - (thumb.type == Thumb.START).getIntValue() * thumb.width
    }

    private fun Boolean.getIntValue(): Int {
        return if (this) 1 else 0
    }

    /**
     * Uses the same left/right placement as getDrawPosition to test whether any part of the thumb
     * overlaps 0..width.
     */
    private fun isVisible(thumb: Thumb): Boolean {
        return if (thumb.type == Thumb.START) getPosition(thumb) >= 0 && getPosition(thumb) - thumb.width <= width
        else getPosition(thumb) + thumb.width >= 0 && getPosition(thumb) <= width
    }

    private fun <T : Comparable<T>> ClosedFloatingPointRange<T>.intersects(range: ClosedFloatingPointRange<T>): Boolean {
        return start in range || endInclusive in range || range.start in this || range.endInclusive in this
    }

    private fun IntRange.intersects(range: IntRange): Boolean {
        return first in range || last in range || range.first in this || range.last in this
    }

    // Hit test of the rect enlarged by the touch slop on every side
    private fun RectF.containsWithTouchSlope(x: Float, y: Float, touchSlope: Int): Boolean {
        // An empty or inverted rect never matches, even when the point lies inside the slop
        // margin.
        return left < right && top < bottom &&
                x >= left - touchSlope && x < right + touchSlope &&
                y >= top - touchSlope && y < bottom + touchSlope
    }

    /**
     * True only when the whole selection, thumbs included, lies beyond one side of the view; this
     * enables the go-to arrow and its tap.
     */
    private val isSelectedRangeOutOfScreen: Boolean
        get() = selectedRangeBoundLeft > width || selectedRangeBoundRight < 0

    /**
     * The left-side rect is chosen when the selection lies wholly before the visible window,
     * otherwise the right-side one.
     */
    private val gotoDrawableRect: RectF
        get() = if (endThumb.value < startRangeValue) startGotoDrawableRect else endGotoDrawableRect

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The bar and the hint are appended after any inflated children, the hint below the bar in
        // this vertical layout.
        addView(
            rangeBar,
            -1,
            LayoutParams(LayoutParams.MATCH_PARENT, seekBarHeight)
        )
        addView(
            hintTextView,
            -1,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // rangeSeekRect mirrors the bar's laid-out bounds and is one of the two rects drawShadow
        // clips to.
        rangeSeekRect.set(
            rangeBar.left.toFloat(),
            rangeBar.top.toFloat(),
            rangeBar.right.toFloat(),
            rangeBar.bottom.toFloat()
        )
        updateDrawValues()

        if (changed) {
            // Posted so the hint is repositioned after this layout pass, once the hint's own width
            // is known.
            post { updateHintPosition() }
        }

        // Both go-to rects are vertically centred on the bar; the start rect sits at the left
        // padding and the end rect at the right padding of the bar.
        gotoDrawable?.let { drawable ->
            val height = drawable.bounds.height()
            val startTop =
                rangeBar.y + ceil((seekBarHeight - drawable.bounds.height()) / 2F)
            startGotoDrawableRect.set(
                gotoDrawablePadding,
                startTop,
                gotoDrawablePadding + drawable.bounds.width(),
                startTop + drawable.bounds.height()
            )
            val endTop = rangeBar.y + ceil((seekBarHeight - height) / 2F)
            val endLeft =
                rangeBar.width - gotoDrawablePadding - drawable.bounds.width()
            endGotoDrawableRect.set(
                endLeft,
                endTop,
                endLeft + drawable.bounds.width(),
                endTop + drawable.bounds.height()
            )
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children draw first, so the shadow and thumbs paint over the bar.
        super.dispatchDraw(canvas)
        if (isSeekBarShown) {
            drawShadow(canvas)
            drawThumbs(canvas)
        }
    }

    /**
     * For shadowZone and the bar in turn, clips to that rect and paints shadow left of the start
     * thumb, the selected fill between the thumbs and shadow right of the end thumb; the clip
     * limits all three to the rect.
     */
    private fun drawShadow(canvas: Canvas) {
        val startCoordinate = getPosition(startThumb).toFloat()
        val endCoordinate = getPosition(endThumb).toFloat()
        val rects = listOf(shadowZone, rangeSeekRect)
        rects.forEach { rect ->
            canvas.withClip(rect) {
                canvas.drawRect(
                    rect.left,
                    rect.top,
                    startCoordinate,
                    rect.top + rect.height(),
                    shadowPaint
                )
                canvas.drawRect(
                    startCoordinate,
                    0F,
                    endCoordinate,
                    rect.top + canvas.height,
                    selectedPaint
                )
                canvas.drawRect(
                    endCoordinate,
                    rect.top,
                    rect.left + canvas.width,
                    rect.top + canvas.height,
                    shadowPaint
                )
            }
        }
    }

    private fun drawThumbs(canvas: Canvas) {
        val top = rangeBar.y
        val isAnyThumbVisible = thumbs.any { isVisible(it) }
        // Each visible thumb is drawn with its drawable translated to its draw position on the
        // bar's top edge.
        thumbs.forEach { thumb ->
            if (isVisible(thumb)) {
                val drawPosition = getDrawPosition(thumb).toFloat()
                canvas.withTranslation(drawPosition, top) {
                    thumb.drawable.draw(canvas)
                }
            }
        }

        drawSelectionBorder(canvas)

        // The handle is drawn only when the selection is wider than twice its intrinsic width;
        // e.g. thumbs at 100 and 300 with a 40 px handle put it at x 180.
        if (isAnyThumbVisible) {
            val startPosition = getPosition(startThumb)
            val endPosition = getPosition(endThumb)
            val selectionWidth = endPosition - startPosition
            if (selectionWidth > handleDrawable.intrinsicWidth * 2) {
                val handleX =
                    startPosition + ceil((selectionWidth - handleDrawable.intrinsicWidth) / 2f)
                val handleY = top + ceil((seekBarHeight - handleDrawable.intrinsicHeight) / 2f)
                canvas.withTranslation(handleX, handleY) {
                    handleDrawable.draw(canvas)
                }
            }
        }
        // The arrow is always placed at the left padding; when the start thumb is past the
        // window's end it is mirrored about the canvas centre, flipping it and moving it to the
        // right side.
        if (isSelectedRangeOutOfScreen) gotoDrawable?.let { drawable ->
            val rect = gotoDrawableRect
            val drawableMatrix = translationMatrix(gotoDrawablePadding, rect.top)
            if (startThumb.value > endRangeValue) drawableMatrix.postScale(
                -1f,
                1f,
                canvas.width / 2f,
                canvas.height / 2f
            )
            canvas.withMatrix(drawableMatrix) {
                drawable.draw(canvas)
            }
        }
    }

    private fun drawSelectionBorder(canvas: Canvas) {
        // A border at a position inside shadowZone's horizontal span reaches from shadowZone's top
        // down through the bar; outside it, it covers only the bar height.
        val yCoordinate: (Float) -> Pair<Float, Float> = { coordinate ->
            if (coordinate > shadowZone.right || coordinate < shadowZone.left) {
                rangeSeekRect.top to seekBarHeight.toFloat()
            } else {
                shadowZone.top to shadowZone.height() + seekBarHeight
            }
        }
        thumbs.forEach { thumb ->
            val thumbPosition = getPosition(thumb).toFloat()
            // The start border is drawn just left of its position and the end border just right,
            // matching the thumb placement.
            val rectLeft = thumbPosition - if (thumb.type == Thumb.START) THUMB_BORDER_WIDTH else 0F
            val (top, height) = yCoordinate(thumbPosition)
            canvas.withTranslation(rectLeft, top) {
                canvas.drawRect(0f, 0f, THUMB_BORDER_WIDTH, height, thumbPaint)
            }
        }
    }

    /**
     * Pixels per value for the current window; e.g. a 1000 px rangeRect over a window of 100 gives
     * 10.
     */
    private fun updateDrawValues() {
        pixelPerRangePoint = rangeRect.width() / visibleRange
    }

    fun setRangeValues() {
        setRangeValues(startRangeValue, endRangeValue)
    }

    fun setRangeValues(start: Float) {
        setRangeValues(start, endRangeValue)
    }

    /**
     * Changes the mapped window without moving the thumbs, so their pixel positions shift; the
     * hint and drawing are refreshed right away.
     */
    fun setRangeValues(start: Float, end: Float) {
        startRangeValue = start
        endRangeValue = end
        updateDrawValues()
        updateHintPosition()
        invalidate()
    }

    /**
     * Copies the rect, so later changes to the caller's object do not reach the view; nothing is
     * redrawn here.
     */
    fun setShadowZone(rect: RectF) {
        shadowZone.set(rect)
    }

    fun addListener(listener: OnRangeChangeListener): Boolean {
        return rangeChangeListeners.add(listener)
    }

    /**
     * Centres the hint between the thumbs: start 100, end 300 and a 60 px hint give x = (300 - 60
     * + 100) / 2 = 170.
     */
    private fun updateHintPosition() {
        hintTextView.text = hintDrawMethod.formatHint(selectedRange.roundToInt())
        hintTextView.x =
            (getPosition(endThumb) - hintTextView.width + getPosition(startThumb)) / 2F
    }

    /**
     * Clamps a thumb's move so the selection stays at least minSelectedRange and at most
     * maxSelectedRange wide, and returns whether the thumb actually moved so callers know to
     * redraw.
     */
    private fun moveThumbBy(thumb: Thumb, bias: Float): Boolean {
        val minValue: Float
        val maxValue: Float
        when (thumb.type) {
            Thumb.START -> {
                maxValue = endThumb.value - minSelectedRange
                minValue = max(endThumb.value - maxSelectedRange, startRangeValue)
            }
            else -> {
                minValue = startThumb.value + minSelectedRange
                maxValue = min(startThumb.value + maxSelectedRange, endRangeValue)
            }
        }

        // Limits keep the selection between minSelectedRange and maxSelectedRange. Only the max
        // side is also bounded by the visible range. If the limits cross, the thumb stays put.
        if (minValue > maxValue) return false
        val finalValue = (thumb.value + bias).coerceIn(minValue, maxValue)
        if (finalValue == thumb.value) return false
        thumb.value = finalValue
        onMove(thumb)
        return true
    }


    /**
     * Shifts both thumbs by the same amount, pushing back into 0..maxRange so the width is kept;
     * e.g. 2..12 moved by -5 becomes -3..7 and is corrected by +3 to 0..10. Listeners get
     * onRangeMoved, but nothing is invalidated here.
     */
    internal fun moveRangeBy(bias: Float): Boolean {
        val normalizedStart = startThumb.value + bias
        val normalizedEnd = endThumb.value + bias
        val normalization = when {
            normalizedStart < 0f -> -normalizedStart
            normalizedEnd > maxRange -> maxRange - normalizedEnd
            else -> 0f
        }
        val finalStart = normalizedStart + normalization
        val finalEnd = normalizedEnd + normalization
        // Returns false without notifying when either thumb would keep its current value, e.g. a
        // selection already at 0 moved further left.
        if (finalStart == startThumb.value || finalEnd == endThumb.value) return false
        startThumb.value = finalStart
        endThumb.value = finalEnd

        rangeChangeListeners.forEach {
            it.onRangeMoved(finalStart, finalEnd)
        }
        updateHintPosition()
        return true
    }

    /**
     * Notifies each listener with the callback matching the thumb that moved.
     */
    private fun onMove(thumb: Thumb) {
        for (l in rangeChangeListeners) {
            when (thumb.type) {
                Thumb.START -> l.onStartRangeChanged(thumb.value)
                else -> l.onEndRangeChanged(thumb.value)
            }
        }
        updateHintPosition()
    }

    /**
     * Up and cancel reset the listener after the detector has seen the event, ending any
     * overscroll animation.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val detected = gestureDetector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> gestureListener.reset()
        }
        return detected
    }

    /**
     * Per-gesture state: Thumb tracks where the finger wants the thumb even when clamped, and
     * Range keeps the value offset from the start thumb to the grab point plus overscroll data.
     */
    private sealed class MovementType() {
        object Nothing : MovementType()
        class Thumb(val thumb: RangeSeekBar.Thumb) : MovementType() {
            var desiredValue = thumb.value
        }

        class Range(val offset: Float) : MovementType() {
            var pivotCoordinate = 0f
            var velocity = 0f
        }
    }

    /**
     * Tracks the current movement type between down and up, plus the running tap animator and
     * overscroll runnable.
     */
    private inner class RangeGestureListener : GestureDetector.SimpleOnGestureListener() {
        private val defaultTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var overscrollRunnable: AnimationRunnable? = null
        private var animator: ValueAnimator? = null
        private var currentMovementType: MovementType = MovementType.Nothing

        override fun onDown(e: MotionEvent): Boolean {
            // A new touch stops any tap animation so the drag starts from the current position.
            animator?.cancel()
            currentMovementType = getMovementMethod(e.x)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap on the go-to arrow while the selection is off-screen asks the listeners to
            // scroll to the selection centre instead of moving it.
            if (isSelectedRangeOutOfScreen && gotoDrawableRect.containsWithTouchSlope(
                    e.x,
                    e.y,
                    defaultTouchSlop
                )
            ) {
                rangeChangeListeners.forEach { it.onScrollTo(rangeCenter) }
                return true
            }
            if (isInsideSelectedRange(e.x)) return false
            val selectedRangeHalf = selectedRange / 2
            // When the selection is off-screen, the animation starts just beyond that screen edge,
            // so the selection slides in from the side it lies on.
            val startValue: Float = when {
                selectedRangeBoundLeft > width -> coordinateToValue(startThumb.width + width.toFloat()) + selectedRangeHalf
                selectedRangeBoundRight < 0 -> coordinateToValue(-endThumb.width.toFloat()) - selectedRangeHalf
                else -> rangeCenter
            }
            // The target centre is clamped so the animated selection stays within 0..maxRange.
            val endValue = coordinateToValue(e.x).coerceIn(
                selectedRangeHalf,
                maxRange - selectedRangeHalf
            )
            animator = ValueAnimator.ofFloat(startValue, endValue).apply {
                addUpdateListener {
                    // Each animation frame sets rangeCenter, which moves both thumbs through
                    // moveRangeBy.
                    rangeCenter = it.animatedValue as Float
                    postInvalidateOnAnimation()
                }
            }.also { it.start() }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            currentMovementType = MovementType.Nothing
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            var invalidate = false
            when (val movementType = currentMovementType) {
                MovementType.Nothing -> {}

                is MovementType.Range -> {
                    var bias = pixelsToValues(-distanceX)
                    // Once the selection covers at least 95% of the window, or a thumb is already
                    // outside it, the range moves directly with no overscroll.
                    if (selectedRange >= visibleRange * OVERSCROLL_MAX_SELECTED_RANGE_PERCENT || startThumb.value < startRangeValue || endThumb.value > endRangeValue) {
                        invalidate = moveRangeBy(bias)
                    } else {
                        fun Float.scale() = this * OVERSCROLL_VELOCITY_FACTOR

                        // overscrollRunnable is not null if overscroll already active, then update runnable velocity
                        if (overscrollRunnable != null) {
                            // While overscrolling, the finger's distance from the pivot sets the
                            // speed; a sign change stops the runnable and turns that distance into
                            // a plain move.
                            val coordinateBias =
                                pixelsToValues(e2.x - movementType.pivotCoordinate)
                            if (movementType.velocity * coordinateBias.scale() > 0) {
                                movementType.velocity = (coordinateBias).scale()
                            } else {
                                removeCallbacks(overscrollRunnable)
                                overscrollRunnable = null
                                bias = coordinateBias
                            }
                        }
                        if (overscrollRunnable == null) {
                            // Bias range that keeps both thumbs inside the window; a bias beyond
                            // it moves to the edge and starts the overscroll runnable.
                            val overscrollRange = ((startRangeValue - startThumb.value)..(endRangeValue - endThumb.value))
                            moveRangeBy(bias.coerceIn(overscrollRange))
                            // if we are in overscroll now, setup runnable to continue scrolling
                            if (bias !in overscrollRange) {
                                movementType.pivotCoordinate =
                                    valueToCoordinate(startThumb.value + movementType.offset)
                                // Velocity is four times the value distance from finger to pivot;
                                // e.g. 50 px at 10 px per value gives 5, so 20 values per second.
                                movementType.velocity = (pixelsToValues(e2.x - movementType.pivotCoordinate)).scale()
                                overscrollRunnable = OverscrollRunnable { deltaTime ->
                                    val biasScaled = movementType.velocity * deltaTime.toDouble(
                                        DurationUnit.SECONDS).toFloat()
                                    // The per-frame move is rounded to a whole value, e.g. 20 per
                                    // second over 0.05 s gives 1, and listeners get the opposite
                                    // delta through onScrollBy.
                                    val overscrollBias = kotlin.math.round(biasScaled)
                                    moveRangeBy(overscrollBias)
                                    rangeChangeListeners.forEach { l ->
                                        l.onScrollBy(-overscrollBias)
                                    }
                                }.apply {
                                    postOnAnimation(this)
                                }
                            }
                            invalidate = true
                        }
                    }
                }

                is MovementType.Thumb -> {
                    // The gap keeps earlier clamped movement: thumb at 10, clamped, dragged -3
                    // makes desired 7, and a later +2 yields gap -3 plus 2, so the thumb still
                    // stays.
                    val bias = pixelsToValues(-distanceX)
                    val gap = movementType.desiredValue - movementType.thumb.value
                    movementType.desiredValue += bias
                    invalidate = moveThumbBy(
                        movementType.thumb,
                        gap + bias
                    )
                }
            }
            if (invalidate) {
                invalidate()
            }
            return true
        }

        /**
         * Clears the gesture state and cancels overscroll; called on up and cancel.
         */
        fun reset() {
            currentMovementType = MovementType.Nothing
            removeCallbacks(overscrollRunnable)
            overscrollRunnable = null
        }

        /**
         * A thumb hit or a thumb within touch slop wins; otherwise a press inside the selection
         * grabs the whole range.
         */
        private fun getMovementMethod(coordinate: Float): MovementType {
            return getClosestThumb(coordinate, defaultTouchSlop)?.let { MovementType.Thumb(it) }
                ?: when {
                    isInsideSelectedRange(coordinate) -> MovementType.Range(coordinateToValue(coordinate) - startThumb.value)
                    else -> MovementType.Nothing
                }
        }

        /**
         * A coordinate inside a thumb's drawn bounds returns that thumb at once, start first;
         * otherwise the thumb whose nearest edge is closest within the slop wins, or null.
         */
        private fun getClosestThumb(coordinate: Float, touchSlop: Int): Thumb? {
            var movingThumb: Thumb? = null
            val roundedCoordinate = coordinate.roundToInt()
            var distance = Int.MAX_VALUE
            for (thumb in thumbs) {
                val thumbPosition = getDrawPosition(thumb)
                val thumbBounds = thumbPosition..thumbPosition + thumb.width
                if (roundedCoordinate in thumbBounds) return thumb
                val touchSlopBounds = (roundedCoordinate - touchSlop)..(roundedCoordinate + touchSlop)
                if (thumbBounds.intersects(touchSlopBounds)) {
                    val currentDistance = min(
                        abs(roundedCoordinate - thumbBounds.first),
                        abs(roundedCoordinate - thumbBounds.last)
                    )
                    if (currentDistance < distance) {
                        movingThumb = thumb
                        distance = currentDistance
                    }
                }
            }
            return movingThumb
        }

        /**
         * Inclusive of both thumb positions; the coordinate is truncated to an Int before
         * comparing.
         */
        private fun isInsideSelectedRange(coordinate: Float): Boolean {
            return getPosition(startThumb) <= coordinate.toInt() && getPosition(endThumb) >= coordinate.toInt()
        }

        /**
         * Wraps a per-frame block in an AnimationRunnable bound to this view, passing each frame's
         * Duration through.
         */
        private fun OverscrollRunnable(doFrameBlock: (Duration) -> Unit): AnimationRunnable {
            val overscrollRunnable = object : AnimationRunnable(this@RangeSeekBar) {
                override fun doFrame(elapsedTime: Duration) {
                    doFrameBlock(elapsedTime)
                }
            }
            return overscrollRunnable
        }
    }

    /**
     * Its bounds start at the drawable's intrinsic size; width and height are read back from those
     * bounds, so setSize changes them.
     */
    class Thumb(val drawable: Drawable, val type: Int = START) {
        var value: Float = 0f
        val width get() = drawable.bounds.width()
        val height get() = drawable.bounds.height()

        init {
            drawable.setBounds(
                0,
                0,
                drawable.intrinsicWidth,
                drawable.intrinsicHeight
            )
        }

        fun setSize(width: Int = this.width, height: Int = this.height) {
            drawable.setBounds(0, 0, width, height)
        }

        companion object {
            const val START = 0
            const val END = 1
        }
    }

    /**
     * onRangeMoved comes from whole-range moves, the start and end callbacks from single-thumb
     * moves, onScrollTo from a tap on the go-to arrow and onScrollBy from overscroll frames.
     */
    interface OnRangeChangeListener {
        fun onRangeMoved(startValue: Float, endValue: Float)
        fun onStartRangeChanged(value: Float)
        fun onEndRangeChanged(value: Float)
        fun onScrollTo(value: Float)
        fun onScrollBy(delta: Float)
    }

    /**
     * Receives the selected range rounded to an Int and returns the hint text.
     */
    interface HintDrawStrategy {
        fun formatHint(exportLength: Int): String
    }

    companion object {
        const val DEFAULT_MINIMUM_SELECTED_RANGE = 5
        const val DEFAULT_MAXIMUM_SELECTED_RANGE = 50
        const val DEFAULT_RANGE = 100f
        const val THUMB_BORDER_WIDTH = 2f
        const val GOTO_DRAWABLE_PADDING_DP = 8
        /**
         * Ratio of selection width to visible window at or above which range drags skip
         * overscroll.
         */
        private const val OVERSCROLL_MAX_SELECTED_RANGE_PERCENT = 0.95f
        /**
         * Multiplier turning the finger's value distance from the pivot into overscroll speed per
         * second.
         */
        private const val OVERSCROLL_VELOCITY_FACTOR: Int = 4
    }


    /**
     * Lowering the maximum below the current selection shrinks it by moving the end thumb; e.g.
     * 0..40 with a new max of 30 moves the end to 30.
     */
    var maxSelectedRange: Int = DEFAULT_MAXIMUM_SELECTED_RANGE
        set(value) {
            field = value
            val selectedRange = selectedRange
            if (selectedRange > value) {
                moveThumbBy(endThumb, value - selectedRange)
            }
        }
    /**
     * Raising the minimum above the current selection grows it by moving the end thumb, and
     * endRangeValue can still stop it short.
     */
    var minSelectedRange: Int = DEFAULT_MINIMUM_SELECTED_RANGE
        set(value) {
            field = value
            val selectedRange = selectedRange
            if (selectedRange < value) {
                moveThumbBy(endThumb, value - selectedRange)
            }
        }
    /**
     * Every range change callback iterates this list in order of insertion.
     */
    internal val rangeChangeListeners: MutableList<OnRangeChangeListener> = arrayListOf()

    /**
     * Reports horizontal scrolling as possible in either direction regardless of state.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return true
    }
}
