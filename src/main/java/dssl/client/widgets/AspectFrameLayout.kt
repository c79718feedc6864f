package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import timber.log.Timber

class AspectFrameLayout : FrameLayout {
    /**
     * Sets the target aspect ratio.
     */
    var targetAspectRatio = -1.0
        set(value) {
            // Negative ratios are rejected, but 0 is allowed and, like the initial -1, turns
            // aspect fitting off.
            if (value < 0) {
                throw IllegalArgumentException()
            }
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The target aspect ratio is still invalid, just initiate a normal measure.
        if (targetAspectRatio <= 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Obtain the width and height of the layout.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Calculate the padding width/height, this value is variable
        // per layout depending on how much padding the element has.
        val paddingWidth: Int = paddingLeft + paddingRight
        val paddingHeight: Int = paddingTop + paddingBottom

        // Resolve the padding from the layout, on the width/height.
        var widthWithoutPadding = width - paddingWidth
        var heightWithoutPadding = height - paddingHeight

        // Calculate the layout aspect ratio.
        val viewAspectRatio =
            widthWithoutPadding.toDouble().div(heightWithoutPadding.toDouble())

        // Relative difference between the target and the current aspect ratio.
        val aspectDifference = (targetAspectRatio / viewAspectRatio) - 1

        var newWidthSpec = widthMeasureSpec
        var newHeightSpec = heightMeasureSpec

        // If the aspect difference is less than 0.01, the current
        // aspect ratio is kept.
        if (abs(aspectDifference) < 0.01) {
            Timber.d("aspect ratio is good (target= $targetAspectRatio, view=${widthWithoutPadding} x $heightWithoutPadding)")
        } else {
            // We're width constrained, so we have to calculate our height.
            if (aspectDifference > 0) {
                // Truncation toward zero may lose up to a pixel.
                heightWithoutPadding = (widthWithoutPadding / targetAspectRatio).toInt()
            } else { // Height constrained (or spot on, but eh).
                widthWithoutPadding = (heightWithoutPadding * targetAspectRatio).toInt()
            }
            // Both specs become EXACTLY, so the children are measured at the fitted size whatever
            // mode the parent used.
            newWidthSpec = View.MeasureSpec.makeMeasureSpec(
                widthWithoutPadding + paddingWidth,
                View.MeasureSpec.EXACTLY
            )
            newHeightSpec = View.MeasureSpec.makeMeasureSpec(
                heightWithoutPadding + paddingHeight,
                View.MeasureSpec.EXACTLY
            )
        }

        super.onMeasure(newWidthSpec, newHeightSpec)
    }
}
