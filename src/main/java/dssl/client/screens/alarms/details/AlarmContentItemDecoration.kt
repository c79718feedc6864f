package dssl.client.screens.alarms.details

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Offsets for the alarm details grid: a content cell gets [horizontalDecoration], a row that spans
 * the whole grid (the description) gets [verticalDecoration]. The first row's top offset is
 * [stubTopMargin] and the last row's bottom offset is [stubBottomMargin].
 */
class AlarmContentItemDecoration(
    private val horizontalDecoration: Rect,
    private val verticalDecoration: Rect,
    private val stubTopMargin: Int,
    private val stubBottomMargin: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager as? GridLayoutManager
        // With no adapter position or no grid layout, the cell offsets apply alone, without the
        // first and last row margins.
        if (position == RecyclerView.NO_POSITION || layoutManager == null) {
            outRect.set(horizontalDecoration)
            return
        }
        val spanSizeLookup = layoutManager.spanSizeLookup
        val spanCount = layoutManager.spanCount
        // An item taking every span fills its row by itself, as the description does.
        val isFullRow = spanSizeLookup.getSpanSize(position) == spanCount
        outRect.set(if (isFullRow) verticalDecoration else horizontalDecoration)

        val row = spanSizeLookup.getSpanGroupIndex(position, spanCount)
        if (row == 0) outRect.top = stubTopMargin
        // Compared by span group, so every cell in the last row gets the bottom margin; with a
        // single row both margins apply.
        if (row == spanSizeLookup.getSpanGroupIndex(state.itemCount - 1, spanCount)) outRect.bottom = stubBottomMargin
    }
}
