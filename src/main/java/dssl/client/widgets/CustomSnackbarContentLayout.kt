/*
 * Lays out a snackbar's message and action button, and fades them when the bar shows or hides.
 * After a normal measure it compares the action's width with a fraction of the layout's width. A
 * wider action stacks the views vertically with a bottom margin under the action; otherwise they
 * sit side by side with no margin. A second measure runs only when the orientation or the margin
 * actually changed. The two views are looked up in onFinishInflate, so the class works only when
 * inflated from XML with those child ids.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.ContentViewCallback
import dssl.client.R
import kotlin.math.roundToInt

class CustomSnackbarContentLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), ContentViewCallback {

    private val maxActionInlineWidthPercent: Float

    lateinit var messageView: TextView
        private set

    lateinit var actionView: Button
        private set

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CustomSnackbarContentLayout)
        // Reads a fraction attribute with base and parent base both 1, so 30% gives 0.3; when
        // unset it is 1f, meaning the action must be wider than the whole layout to stack.
        maxActionInlineWidthPercent = array.getFraction(
            R.styleable.CustomSnackbarContentLayout_maxActionInlineWidthPercent,
            1,
            1,
            1f
        )
        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        messageView = findViewById(R.id.snackbar_text)
        actionView = findViewById(R.id.snackbar_action)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For a layout 1000 pixels wide and a fraction of 0.3 the limit is 300, so an action
        // measured at 320 moves below the message.
        val maxInlineActionWidth = (measuredWidth * maxActionInlineWidthPercent).roundToInt()
        var updated: Boolean

        if (actionView.measuredWidth > maxInlineActionWidth) {
            updated = updateViewsWithinLayout(
                VERTICAL,
                resources.getDimensionPixelSize(R.dimen.custom_snackbar_action_long_margin_bottom)
            )
        } else {
            updated = updateViewsWithinLayout(HORIZONTAL, 0)
        }

        // Remeasuring only on change keeps this from measuring twice on every pass while the
        // arrangement stays the same.
        if (updated)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Returns true if either the orientation or the action's bottom margin was changed;
     * reassigning layoutParams requests a new layout.
     */
    private fun updateViewsWithinLayout(orientation: Int, actionMarginBottom: Int): Boolean {
        var updated = false
        if (orientation != this.orientation) {
            this.orientation = orientation
            updated = true
        }
        actionView.let {
            val params = it.layoutParams as MarginLayoutParams

            if (params.bottomMargin != actionMarginBottom) {
                params.bottomMargin = actionMarginBottom
                it.layoutParams = params
                updated = true
            }
        }
        return updated
    }

    override fun animateContentIn(delay: Int, duration: Int) {
        // Fades from 0 to 1 after the given delay, over the given duration in milliseconds.
        applyAnimation { it ->
            it.alpha = 0f
            val animator = it.animate()
            animator.alpha(1f).apply {
                setDuration(duration.toLong())
                startDelay = delay.toLong()
                start()
            }
        }
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        // Fades from 1 to 0 with the same delay and duration handling as animateContentIn.
        applyAnimation { it ->
            it.alpha = 1f
            val animator = it.animate()
            animator.alpha(0f).apply {
                setDuration(duration.toLong())
                startDelay = delay.toLong()
                start()
            }
        }
    }

    private fun applyAnimation(animation: (View) -> Unit) {
        animation(messageView)
        // The action is animated only when visible, so a bar without an action fades just its
        // message.
        val maybeActionView = actionView.takeIf { it.visibility == VISIBLE }
        maybeActionView?.let {
            animation(it)
        }
    }
}
