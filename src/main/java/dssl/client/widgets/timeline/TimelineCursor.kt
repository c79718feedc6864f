package dssl.client.widgets.timeline

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint

/**
 * Cursor indicator displayed in timeline to indicate playback
 * location
 */
class TimelineCursor(private val timelineView: TimelineView) : TimelineView.CursorIndicator {

    companion object {
        private const val CURSOR_TOP_WIDTH = 6f
        private const val CURSOR_WIDTH = 2f

        private const val WAIT_ANIMATION_SPEED : Long =  300
        private const val CURSOR_ALPHA = 248
        private const val CURSOR_FADED_ALPHA = 60
    }

    /**
     * The color is read once here, so later changes to cursorColor are not picked up.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = timelineView.cursorColor
    }

    /**
     * Height of the top part of the cursor: a fifth of the view
     * height not taken by the records area
     */
    private val cursorTopHeight: Float by lazy {
        (timelineView.height - timelineView.recordsBounds.height()) / 5
    }

    private var waitAnimator: ValueAnimator? = null

    override fun onDrawOver(c: Canvas) {
        drawCursor(c)
    }

    /**
     * cursorTopHeight is computed lazily on the first draw and kept, so later changes in view size
     * do not update it.
     */
    private fun drawCursor(canvas: Canvas) {
        //convert requested timeline position to screen timeline offset in pixels
        val cursorOffset = timelineView.getOffsetByPosition(timelineView.currentPosition)
        val timelineVisibleAreaBounds = timelineView.timelineBounds

        //check if the cursor can be shown within the visible timeline area bounds
        val isWithinVisibleBounds = cursorOffset >= timelineVisibleAreaBounds.left
                && cursorOffset <= timelineVisibleAreaBounds.right

        if (isWithinVisibleBounds) {
            val saved = canvas.save()
            // Shifting left by 8px puts the line's right edge at the offset. With offset 100, the
            // top block spans x 92..98 and the line spans 98..100.
            canvas.translate(cursorOffset - CURSOR_TOP_WIDTH - CURSOR_WIDTH, 0f)
            try {
                //draw tiny rectangle on top area
                canvas.drawRect(0f, 0f, CURSOR_TOP_WIDTH, cursorTopHeight, paint)
                //draw full length vertical line beside it
                canvas.drawRect(CURSOR_TOP_WIDTH, 0f, CURSOR_TOP_WIDTH + CURSOR_WIDTH, canvas.height.toFloat(), paint)
            } finally {
                // This runs in finally, so the translation never leaks into later drawing on the
                // shared canvas.
                canvas.restoreToCount(saved)
            }
        }
    }

    override fun onSetIdenterminate() {
        // Repeated calls keep the one running animator instead of stacking pulses.
        if (waitAnimator != null) {
            return
        }
        // Alpha goes 248 → 60 → 248, 300ms per leg, and repeats until cancelled.
        val animator = ValueAnimator.ofInt(CURSOR_ALPHA, CURSOR_FADED_ALPHA)
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = WAIT_ANIMATION_SPEED
        animator.addUpdateListener {
            paint.alpha = animator.animatedValue as Int
            timelineView.postInvalidateOnAnimation()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            // cancel() also fires onAnimationEnd, so settling always restores full cursor alpha.
            override fun onAnimationEnd(animator: Animator) {
                //at the end of the animation the cursor goes back to its normal alpha value
                paint.alpha = CURSOR_ALPHA
                timelineView.postInvalidateOnAnimation()
            }

            override fun onAnimationCancel(animator: Animator) {
            }
        })

        animator.start()
        waitAnimator = animator
    }

    override fun onSetSettled() {
        waitAnimator?.cancel()
        // Clearing the field lets the next onSetIdenterminate() start a fresh animator.
        waitAnimator = null
    }
}
