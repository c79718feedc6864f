package dssl.client.extensions

import androidx.viewpager.widget.ViewPager

/**
 * Returns the range of page indices that define the range of pages to the left
 * and right of the current page that are in "resting mode". Resting mode means
 * not currently visible to the user. This does not guarantee the view exists,
 * but these are the bounds of the pages that may appear on screen as a result
 * of swiping.
 */
val ViewPager.pageRange: IntRange
    get() {
        // Clamped at 0 so pages before the first index are excluded.
        val start: Int = (currentItem - offscreenPageLimit).coerceAtLeast(0)
        val end: Int = (currentItem + offscreenPageLimit)
            .coerceAtMost((adapter?.count ?: 0) - 1)
        return IntRange(start, end)
    }

/**
 * Execute a block while the view is in fake drag mode. This method will attempt
 * to switch to fake drag mode. If this is successful, [action] is called and
 * then endFakeDrag().
 */
fun ViewPager.performFakeDrag(action: ViewPager.() -> Unit): Boolean {
    // beginFakeDrag fails during a real drag; action then never runs.
    if (!beginFakeDrag()) return false
    action(this)
    // If action throws, endFakeDrag is not called and fake drag stays active.
    endFakeDrag()
    return true
}

/**
 * Execute via fakeDragBy() inside a performFakeDrag().
 */
fun ViewPager.performFakeDragBy(xOffset: Float): Boolean = performFakeDrag {
    fakeDragBy(xOffset)
}
