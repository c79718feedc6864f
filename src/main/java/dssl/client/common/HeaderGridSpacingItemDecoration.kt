package dssl.client.common

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing for a grid whose headers span the whole row: cells share the spacing between their
 * columns, so every gap is the same width, and a header keeps the spacing only on its sides.
 */
class HeaderGridSpacingItemDecoration(spacing: Int) : SpacingItemDecoration(spacing) {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager as? GridLayoutManager
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        if (layoutManager == null || params == null) {
            super.getItemOffsets(outRect, view, parent, state)
            return
        }

        val spacing = leftSpacing
        val spanCount = layoutManager.spanCount
        if (params.spanSize == spanCount) {
            outRect.set(spacing, 0, spacing, 0)
            return
        }

        // e.g. 3 columns and spacing 12: the columns get (12, 4), (8, 8), (4, 12)
        val column = params.spanIndex
        // The gap between columns c and c+1 is (c+1)s/n + s - (c+1)s/n = s. The same integer term
        // appears in both, so rounding cancels and every inner gap is exactly s. The outer edges
        // get s too.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        outRect.top = 0
        // Rows are separated only by each cell's bottom spacing, so the first row has no gap above
        // it.
        outRect.bottom = spacing
    }
}
