/*
 * Adds fixed spacing on each side of every RecyclerView item.
 */
package dssl.client.common

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class SpacingItemDecoration(
        val leftSpacing: Int = 0,
        val topSpacing: Int = 0,
        val rightSpacing: Int = 0,
        val bottomSpacing: Int = 0
) : RecyclerView.ItemDecoration() {

    /**
     * Horizontal goes to left and right, vertical to top and bottom; for example (8, 4) gives 8,
     * 4, 8, 4.
     */
    constructor(horizontalSpacing: Int = 0, verticalSpacing: Int = 0)
            : this(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing)

    constructor(spacing: Int = 0) : this(spacing, spacing, spacing, spacing)

    /**
     * Neighbouring items each add their own spacing, so two stacked items are separated by
     * bottomSpacing plus topSpacing.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = leftSpacing
        outRect.top = topSpacing
        outRect.right = rightSpacing
        outRect.bottom = bottomSpacing
    }
}
