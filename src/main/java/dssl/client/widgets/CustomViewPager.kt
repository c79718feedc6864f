/*
 * A ViewPager whose swiping can be switched off with isPagingEnabled, which both the scroll check
 * and touch interception read. It also nudges itself after its width changes.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import dssl.client.extensions.performFakeDragBy

import timber.log.Timber

class CustomViewPager : ViewPager {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var isPagingEnabled: Boolean = true

    /**
     * When paging is off it reports that it cannot scroll horizontally, so scroll checks treat the
     * pager as fixed.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return isPagingEnabled && super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            // Only single-pointer gestures are intercepted. An IllegalArgumentException from the
            // base class is logged and counts as not intercepting.
            return isPagingEnabled && ev.pointerCount == 1 && super.onInterceptTouchEvent(ev)
        }
        catch (e: IllegalArgumentException) {
            Timber.d(e, "Catched pointer error")
        }

        return false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // After a width change, nudge the pager with a zero-distance fake drag
        if (oldw > 0 && oldw != w) {
            // This runs only when the width really changes after the first layout, because oldw is
            // 0 before the view was first sized.
            performFakeDragBy(0F)
        }
    }
}
