/*
 * A drawer layout that ignores touches starting inside a horizontal band given in screen Y
 * coordinates. Both interception and the down event are refused there, so the drawer does not
 * react to gestures that begin in the band.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout
import dssl.client.extensions.getLocationOnScreen as getPointOnScreen

class TouchManagableDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr) {

    var undetectableRange: Range<Float>? = null

    fun setUndetectableRange(startY: Float, endY: Float) {
        // android.util.Range requires startY to be no greater than endY, and its bounds are
        // inclusive.
        undetectableRange = Range(startY, endY)
    }

    fun clearUndetectableRange() {
        undetectableRange = null
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (isUndetectableZoneHitted(ev)) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is refused, so a gesture that began outside the band is still
        // handled when it moves into the band.
        return if (ev.action == MotionEvent.ACTION_DOWN && isUndetectableZoneHitted(ev)) {
            false
        } else {
            super.onTouchEvent(ev)
        }
    }

    private fun isUndetectableZoneHitted(ev: MotionEvent): Boolean {
        val location = getPointOnScreen()

        // ev.y is relative to this view, so it is shifted by the y of the view's location on
        // screen before the band check. With no range set, nothing is ignored.
        return undetectableRange?.contains(ev.y + location.y) ?: false
    }
}
