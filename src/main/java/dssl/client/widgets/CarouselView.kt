/*
 * Wraps a ViewPager2 with prev and next arrow buttons and a page indicator, all inflated from one
 * layout. A page change callback is registered when the view is attached to a window and removed
 * when it is detached. Each page selection moves the indicator and enables or disables the arrows
 * at the ends. setAdapter sets the indicator count and shows the arrows when the style allows it
 * and there are at least two pages.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.rd.PageIndicatorView2
import dssl.client.R

class CarouselView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Pairs registration with attach and detach so the pager's callback does not keep a detached
     * carousel referenced.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View) {
            findViewById<ViewPager2>(R.id.pager).unregisterOnPageChangeCallback(selectionChangeListener)
        }

        override fun onViewAttachedToWindow(v: View) {
            findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(selectionChangeListener)
        }
    }

    private var showPageArrows = false
    private val selectionChangeListener = SelectionChangeListener()

    /**
     * Read from the adapter on every use, so it follows later changes to the item count; it is 0
     * when no adapter is set.
     */
    private val pageCount: Int
        get() = findViewById<ViewPager2>(R.id.pager).adapter?.itemCount ?: 0

    init {
        inflate(context, R.layout.carousel_vew_layout, this)

        addOnAttachStateChangeListener(attachListener)

        findViewById<ImageButton>(R.id.prev).setOnClickListener {
            val pager = findViewById<ViewPager2>(R.id.pager)
            // Clamped at 0, so pressing prev on the first page keeps it there.
            pager.setCurrentItem((pager.currentItem - 1).coerceAtLeast(0), true)
        }
        findViewById<ImageButton>(R.id.next).setOnClickListener {
            val pager = findViewById<ViewPager2>(R.id.pager)
            // Clamped at the last index: with 5 pages and page 4 showing, min(5, 4) keeps page 4.
            pager.setCurrentItem((pager.currentItem + 1).coerceAtMost(pageCount - 1), true)
        }

        context.obtainStyledAttributes(attrs, R.styleable.CarouselView, 0, 0).apply {
            showPageArrows = getBoolean(R.styleable.CarouselView_showPageArrows, false)
            recycle()
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) {
        findViewById<ViewPager2>(R.id.pager).adapter = adapter
        val pageCount = adapter.itemCount

        // With one page or none the arrows are left as the layout defines them; this method only
        // ever makes them visible.
        if (showPageArrows && pageCount > 1) {
            findViewById<ImageButton>(R.id.prev).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.next).visibility = View.VISIBLE
        }

        findViewById<PageIndicatorView2>(R.id.pageIndicator).count = adapter.itemCount
    }

    private inner class SelectionChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            findViewById<PageIndicatorView2>(R.id.pageIndicator).setSelected(position)
            // Arrows at the ends are disabled instead of hidden, so the layout does not shift
            // while paging.
            findViewById<ImageButton>(R.id.prev).isEnabled = position != 0
            findViewById<ImageButton>(R.id.next).isEnabled = position != pageCount - 1
        }
    }
}
