/*
 * Draws a row or column of dots and animates one of them at a time from a single animator
 * resource, moving along the row each time a step is requested. Three AnimatorSet instances are
 * built from that resource and retargeted onto whichever dot is active. The reverse set plays a
 * there-and-back blink. When it ends, it either repeats on the same dot or, if incrementPos has
 * set nextIndex, runs the scale-up set, whose end advances pos and starts blinking the next dot.
 * Progress goes out through BlinkListener, and startCondition stops everything until the next
 * incrementPos rebuilds it.
 */
package dssl.client.video.v2.videoview

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.LinearLayout
import androidx.annotation.AnimatorRes
import androidx.annotation.ColorRes
import androidx.annotation.Dimension
import androidx.core.content.ContextCompat
import dssl.client.R
import kotlin.math.abs

/**
 * @param [context] Context& View Context in which the view is running
 * @param [attrs] AttributeSet The attributes of the XML tag that is inflating the view
 * @param [defStyleAttr] Optional Default style attributes to be applied to this view.
 * If 0, no style attributes will be applied.
 */
class BlinkingLoader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each set is a single instance that setTarget moves onto the active dot. Only
     * checkIndicatorConfig rebuilds them, which is also the only way their end listeners come back
     * after startCondition removes them.
     */
    private var animatorSetScaleUp: AnimatorSet? = null
    private var animatorSetScaleDown: AnimatorSet? = null
    private var animatorSetReverse: AnimatorSet? = null

    private var numDots: Int = DEFAULT_NUM_DOTS
    /**
     * stop is set by startCondition and cleared when incrementPos rebuilds; while it is set,
     * posted blink starts are dropped. nextIndex is a pending request to advance, consumed when a
     * reverse cycle ends. pos is the index of the dot being animated.
     */
    private var stop: Boolean = false
    private var nextIndex: Boolean = false
    private var pos: Int = 0

    /*Start animation right after the indicators are created*/
    private var autoStart: Boolean = false

    /*Animator resource id*/
    @AnimatorRes
    private var animatorResId: Int = 0

    /*Reverse animator id [*optional]*/
    @AnimatorRes
    private var animatorReverseResId: Int = 0

    /**
     * These become the start and end values of every ObjectAnimator whose property is color,
     * interpolated with ArgbEvaluator.
     */
    private var neutralColor: Int = 0
    private var blinkingColor: Int = 0

    /*Indicator Vertical margin*/
    @Dimension
    private var indicatorVerticalMargin: Int = -1

    /*Indicator Horizontal margin*/
    @Dimension
    private var indicatorHorizontalMargin: Int = -1

    /*Dots Radius*/
    @Dimension
    private var dotRadius: Int = DEFAULT_DOT_RADIUS

    /*Indicator width and height*/
    private var indicatorWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var indicatorHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Holds the dots made by createIndicators. startCondition empties it while the views stay in
     * the layout, and an empty list is what lets incrementPos rebuild.
     */
    private val blinkingViews = mutableListOf<BlinkingView>()

    var listener: BlinkListener? = null

    init {
        // attrs is null when the view is built from code, so the field defaults are kept.
        if (attrs != null) {
            handleTypedArray(context, attrs)
        }
        // The animators are built before createIndicators, so they exist when autoStart starts a
        // blink.
        checkIndicatorConfig(context)
        createIndicators()
    }

    private fun handleTypedArray(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.BlinkingLoader, 0, 0).run {
            // Both margins come from the one bl_margin attribute. The default is returned as a raw
            // pixel count, so a missing attribute gives 10 px.
            indicatorHorizontalMargin =
                getDimensionPixelSize(R.styleable.BlinkingLoader_bl_margin, DEFAULT_INDICATOR_MARGIN)
            indicatorVerticalMargin =
                getDimensionPixelSize(R.styleable.BlinkingLoader_bl_margin, DEFAULT_INDICATOR_MARGIN)
            numDots = getInt(R.styleable.BlinkingLoader_bl_num_dots, DEFAULT_NUM_DOTS)
            dotRadius =
                getDimensionPixelSize(R.styleable.BlinkingLoader_bl_radius, DEFAULT_DOT_RADIUS)
            animatorResId = getResourceId(R.styleable.BlinkingLoader_bl_animator, DEFAULT_ANIMATOR)
            animatorReverseResId =
                getResourceId(R.styleable.BlinkingLoader_bl_animator_reverse, 0)
            neutralColor = getColor(
                R.styleable.BlinkingLoader_bl_neutral_color,
                ContextCompat.getColor(getContext(), DEFAULT_NEUTRAL_COLOR)
            )
            blinkingColor = getColor(
                R.styleable.BlinkingLoader_bl_blinking_color,
                ContextCompat.getColor(getContext(), DEFAULT_BLINKING_COLOR)
            )
            autoStart = getBoolean(R.styleable.BlinkingLoader_bl_auto_start, false)

            // Only the value 1 gives a vertical layout; the default -1 and every other value give
            // horizontal.
            orientation = when (getInt(R.styleable.BlinkingLoader_bl_orientation, -1)) {
                1 -> VERTICAL
                else -> HORIZONTAL
            }

            // A missing attribute reads as -1, which takeIf rejects, so the fallback is
            // Gravity.CENTER; any value of 0 or more is used as is.
            gravity =
                getInt(R.styleable.BlinkingLoader_bl_layout_gravity, -1).takeIf { it >= 0 }
                    ?: Gravity.CENTER

            recycle()
        }

    }

    /**
     * Shortcut that uses the default animator and 0 for the reverse animator.
     */
    fun configureIndicator(
        @Dimension indicatorWidth: Int,
        @Dimension indicatorHeight: Int,
        @Dimension indicatorMargin: Int
    ) {
        configureIndicator(
            indicatorWidth,
            indicatorHeight,
            indicatorMargin,
            DEFAULT_ANIMATOR,
            0
        )
    }

    fun configureIndicator(
        @Dimension indicatorWidth: Int,
        @Dimension indicatorHeight: Int,
        @Dimension indicatorMargin: Int,
        @AnimatorRes animatorId: Int,
        @AnimatorRes animatorReverseId: Int
    ) {
        this.indicatorWidth = indicatorWidth
        this.indicatorHeight = indicatorHeight
        indicatorVerticalMargin = indicatorMargin
        indicatorHorizontalMargin = indicatorMargin
        animatorResId = animatorId
        animatorReverseResId = animatorReverseId

        // The animator sets are rebuilt so the new resource takes effect. Dots are recreated only
        // if some exist, so a loader stopped by startCondition stays empty until incrementPos.
        checkIndicatorConfig(context)
        if (blinkingViews.isNotEmpty()) {
            blinkingViews.clear()
            createIndicators()
        }
    }

    fun checkIndicatorConfig(context: Context) {
        if (animatorResId == 0)
            animatorResId = DEFAULT_ANIMATOR

        animatorSetScaleDown = createAnimatorSetScaleDown(context)
        animatorSetScaleUp = createAnimatorSetScaleUp(context)
        animatorSetReverse = createReverseAnimation(context)
    }

    /**
     * Loads a fresh set. If the resource is not an AnimatorSet or has no children, the result is
     * null and scaleUp does nothing. Each child animating color runs from neutralColor to
     * blinkingColor, reaching the dot through its color setter.
     */
    private fun createAnimatorSetScaleUp(context: Context): AnimatorSet? =
        (AnimatorInflater.loadAnimator(context, animatorResId) as? AnimatorSet)
            ?.takeIf { it.childAnimations != null }?.apply {
            childAnimations?.forEach {
                if (it is ObjectAnimator && it.propertyName == "color") {
                    it.setIntValues(neutralColor, blinkingColor)
                    it.setEvaluator(ArgbEvaluator())
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Advances to the next dot. With 3 dots, ending on pos 1 gives 2: the listener
                    // is told and dot 2 starts blinking. Ending on pos 2 gives 3, which is clamped
                    // back to 2, and no new animation starts.
                    pos += 1
                    if (pos >= numDots) {
                        pos = numDots - 1
                    } else {
                        listener?.onStartBlinking()
                        startBlinking(pos)
                    }
                }
            })
        }

    /**
     * Built from the same resource as scale-up, but every ObjectAnimator plays forward and then
     * back once, so a dot goes to the blinking state and returns to neutral in one cycle.
     */
    private fun createReverseAnimation(context: Context): AnimatorSet? =
        (AnimatorInflater.loadAnimator(context, animatorResId) as? AnimatorSet)
            ?.takeIf { it.childAnimations != null }?.apply {
            childAnimations?.forEach {
                if (it is ObjectAnimator) {
                    if (it.propertyName == "color") {
                        it.setIntValues(neutralColor, blinkingColor)
                        it.setEvaluator(ArgbEvaluator())
                    }
                    it.repeatMode = ObjectAnimator.REVERSE
                    it.repeatCount = 1
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // A pending advance is taken only while pos is not the last dot, by scaling up
                    // the current dot so that its end moves pos on. Otherwise the listener is
                    // asked for the next step and the same dot blinks again. This includes the
                    // last dot, where nextIndex stays set. BlinkingIndicator calls incrementPos
                    // from onNextAnimation, which sets nextIndex before the posted blink ends.
                    if (nextIndex && pos != numDots - 1) {
                        nextIndex = false
                        endBlinking(pos)
                    } else {
                        listener?.onNextAnimation()
                        startBlinking(pos)
                    }
                }
            })
        }

    /**
     * This is the scale-up set, listener included, played backward through ReverseInterpolator.
     */
    private fun createAnimatorSetScaleDown(context: Context): AnimatorSet? =
        createAnimatorSetScaleUp(context)?.apply {
            interpolator = ReverseInterpolator()
        }


    fun scaleUp(view: View) {
        animatorSetScaleUp?.setTarget(view)
        animatorSetScaleUp?.start()
    }

    fun scaleDown(view: View) {
        animatorSetScaleDown?.setTarget(view)
        animatorSetScaleDown?.start()
    }

    fun scaleReverse(view: View) {
        animatorSetReverse?.setTarget(view)
        animatorSetReverse?.start()
    }

    fun createIndicators() {
        // Old children are removed, but blinkingViews is not cleared here; every caller passes in
        // an empty list.
        removeAllViews()

        // Create a new view for each dot.
        for (index in 0 until numDots) {
            val blinkingView = BlinkingView(context).apply {
                color = neutralColor
                radius = dotRadius.toFloat()
                blinkingViews.add(this)
            }

            // addView with a width and height creates LinearLayout.LayoutParams, which is what
            // makes the cast below hold.
            addView(
                blinkingView,
                indicatorWidth,
                indicatorHeight
            )

            val lp = blinkingView.layoutParams as LayoutParams
            lp.leftMargin = indicatorHorizontalMargin
            lp.rightMargin = indicatorHorizontalMargin
            lp.topMargin = indicatorVerticalMargin
            lp.bottomMargin = indicatorVerticalMargin

            // The outer edges of the first and last dots take the vertical margin. With one dot,
            // only the first-dot branch runs.
            if (index == 0) {
                /* First view */
                lp.leftMargin = indicatorVerticalMargin
            } else if (index == (numDots - 1)) {
                /* Last view */
                lp.rightMargin = indicatorVerticalMargin
            }

            blinkingView.layoutParams = lp
        }

        if (autoStart) {
            // Start animation immediately.
            startBlinking(pos)
        }
    }

    private fun endBlinking(index: Int) {
        // Handler() uses the calling thread's looper. post defers the start until the current
        // animator callback has returned, and the stop check drops it if startCondition ran in
        // between.
        Handler().post {
            if (!stop) {
                val selectedItem = getChildAt(index)
                scaleUp(selectedItem)
            }
        }
    }

    /**
     * Starts the there-and-back blink on the dot at index, deferred and guarded the same way as
     * endBlinking.
     */
    private fun startBlinking(index: Int) {
        Handler().post {
            if (!stop) {
                val selectedItem = getChildAt(index)
                scaleReverse(selectedItem)
            }
        }
    }

    /**
     * After startCondition has cleared the dots, this rebuilds the animators and dots and resumes;
     * a blink starts again only if autoStart is set. Otherwise it just marks an advance for the
     * end of the current reverse cycle.
     */
    fun incrementPos() {
        if (stop && blinkingViews.isEmpty()) {
            checkIndicatorConfig(context)
            createIndicators()
            stop = false
        } else {
            nextIndex = true
        }
    }

    /**
     * Runs once per stop. Listeners are removed before end(), so ending does not fire the
     * callbacks that would start another blink. The dots then go back to dotRadius and
     * neutralColor, the listener is told, and pos returns to 0.
     */
    fun startCondition() {
        if (!stop) {
            stop = true
            animatorSetReverse?.run {
                removeAllListeners()
                end()
                cancel()
            }
            animatorSetScaleUp?.run {
                removeAllListeners()
                end()
                cancel()
            }
            animatorSetScaleDown?.run {
                removeAllListeners()
                end()
                cancel()
            }

            blinkingViews.forEach {
                it.resetView(dotRadius, neutralColor)
            }
            listener?.onFinishBlinking()
            blinkingViews.clear()
            pos = 0
        }
    }

    companion object {
        private const val DEFAULT_NUM_DOTS = 3
        private const val DEFAULT_INDICATOR_MARGIN = 10
        private const val DEFAULT_DOT_RADIUS = 20
        @AnimatorRes
        private val DEFAULT_ANIMATOR = R.anim.du_dot_animator
        @ColorRes
        private val DEFAULT_NEUTRAL_COLOR = R.color.progressIdleColor
        @ColorRes
        private val DEFAULT_BLINKING_COLOR = R.color.progressActiveColor
    }

    /**
     * Plays an animation backward: 0 maps to 1, 0.25 to 0.75 and 1 to 0.
     */
    private inner class ReverseInterpolator : Interpolator {
        override fun getInterpolation(value: Float) = abs(1.0f - value)
    }

    /**
     * onStartBlinking fires when a scale-up ends and the next dot starts. onNextAnimation fires
     * when a reverse cycle ends without advancing. onFinishBlinking comes from startCondition.
     */
    interface BlinkListener {
        fun onStartBlinking()
        fun onNextAnimation()
        fun onFinishBlinking()
    }
}
