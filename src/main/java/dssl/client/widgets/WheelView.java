/*
 * Draws a vertical picker of adapter item views with the current one centred between two divider
 * lines, and turns it by touch. Drags move the items through scrollBy, which keeps a pixel offset
 * and changes the current item each time the offset passes half an item. Flings and the final
 * settling run a Scroller, whose positions computeScroll feeds to scrollBy as deltas. When
 * movement stops off-centre, justify animates the offset back to zero, and only then is the turn
 * reported finished. Item views are asked of the adapter once per index and cached until the
 * caches are cleared.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the items of its adapter stacked around the selected one, which sits in
 * the middle between two lines. Dragging or flinging turns it item by item; when it stops, it
 * settles on the nearest item. Listeners hear each change of the selected item and the start and
 * end of each turn.
 */
public class WheelView extends View {

	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	public interface OnWheelScrollListener {
		void onScrollingStarted(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	private static final int TEXT_SIZE_SP = 18;
	private static final int JUSTIFY_DURATION = 300;
	private static final int MAX_MEASURED_ITEMS = 100;

	private WheelAdapters.TextAdapter adapter = null;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/**
	 * How far, in pixels, the items are moved down from the place where the current one is centred.
	 */
	private int offset = 0;

	/**
	 * Item views by adapter index. They have no parent, so onMeasure and onDraw measure and lay
	 * them out themselves.
	 */
	private final SparseArray<View> itemViews = new SparseArray<>();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

	private final GestureDetector gestures;
	private final Scroller scroller;
	/**
	 * The last Scroller position seen by computeScroll. It is reset to 0 before every startScroll
	 * or fling, because both start from 0.
	 */
	private int lastScrollY = 0;
	/**
	 * True from the first drag or fling until the turn ends, so listeners hear one start and one
	 * finish per turn.
	 */
	private boolean scrolling = false;
	/**
	 * Set while the settling animation runs, so that its end finishes the turn instead of starting
	 * another settle.
	 */
	private boolean justifying = false;
	/**
	 * True while a finger is down; computeScroll does not settle the wheel under it.
	 */
	private boolean dragging = false;

	private final Paint dividerPaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		gestures = new GestureDetector(context, new GestureListener());
		scroller = new Scroller(context);
		dividerPaint.setColor(0x80808080);
		dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
	}

	public void setViewAdapter(WheelAdapters.TextAdapter adapter) {
		this.adapter = adapter;
		invalidateWheel(true);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects the item at once; a cyclic wheel wraps the index, another one clamps it.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// Example: on a cyclic wheel of 5 items, -1 becomes 4; otherwise it becomes 0. With no
		// items the index is kept as given.
		if (count > 0) index = cyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
		// Stops a running fling or settle so it cannot move the new selection afterwards.
		scroller.forceFinished(true);
		offset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	/**
	 * Text size of the items in pixels.
	 */
	public int getTextSize() {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, getResources().getDisplayMetrics());
	}

	/**
	 * Redraws the wheel. With clearCaches the item views are asked of the adapter again, and a
	 * selection past a shortened adapter moves to its last item.
	 */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches) {
			itemViews.clear();
			int count = getItemsCount();
			if (count > 0 && currentItem >= count) changeCurrentItem(count - 1);
			requestLayout();
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the sign of the dividend, so adding count and taking % again brings
		// negatives into range: -1 % 5 is -1, which becomes 4.
		return ((index % count) + count) % count;
	}

	private int getItemHeight() {
		// Each item takes twice the text size, e.g. 54 px for 27 px text.
		return getTextSize() * 2;
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		// Iterates over a copy so a listener may remove itself during the callback; the scroll
		// listeners below are notified the same way.
		for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private View getItemView(int index) {
		View view = itemViews.get(index);
		if (view == null && adapter != null) {
			view = adapter.getItem(index, null, null);
			if (view != null) itemViews.put(index, view);
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		// Width is the widest of at most the first 100 items, each measured at its natural size.
		int count = Math.min(getItemsCount(), MAX_MEASURED_ITEMS);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < count; i++) {
			View view = getItemView(i);
			if (view == null) continue;
			view.measure(unspecified, unspecified);
			width = Math.max(width, view.getMeasuredWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		// Example: 5 visible items of 54 px give 270 px plus vertical padding.
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) return;

		int itemHeight = getItemHeight();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int centerTop = (getHeight() - itemHeight) / 2;
		// One item more than half is drawn on each side, so items sliding in by the offset show
		// too: 5 visible items draw indexes -3 to 3 around the current one.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) index = wrap(index, count);
			else if (index < 0 || index >= count) continue;

			View view = getItemView(index);
			if (view == null) continue;
			// Measured and laid out at the slot's exact size on each draw, since the cached views
			// have no parent to do it.
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, itemHeight);
			canvas.save();
			canvas.translate(getPaddingLeft(), centerTop + offset + i * itemHeight);
			view.draw(canvas);
			canvas.restore();
		}

		// Dividers are drawn after the items, across the full width, at the top and bottom of the
		// centre slot.
		canvas.drawLine(0, centerTop, getWidth(), centerTop, dividerPaint);
		canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, dividerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true even when disabled or empty, so the rest of the gesture keeps coming here.
		if (!isEnabled() || getItemsCount() == 0) return true;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps a scrolling parent from taking the vertical drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		int action = event.getActionMasked();
		dragging = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		// On a release that the detector did not turn into a fling, the wheel settles at once; a
		// fling settles later from computeScroll.
		if (!gestures.onTouchEvent(event) && !dragging) {
			justify();
		}
		return true;
	}

	/**
	 * Moves the items by delta pixels, down when positive, turning the selection by each whole
	 * item passed. A wheel that is not cyclic stops at its first and last items.
	 */
	private void scrollBy(int delta) {
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		offset += delta;
		// Whole items passed, rounded, so the selection changes once the offset passes half an
		// item. Example: with 54 px items, offset 30 gives moved 1, the selection goes back one
		// item and the offset becomes -24.
		int moved = Math.round((float) offset / itemHeight);
		int index = currentItem - moved;
		if (cyclic) {
			index = wrap(index, count);
		} else {
			int clamped = Math.max(0, Math.min(index, count - 1));
			// Takes back the items that clamping refused, leaving their pixels in the offset.
			// Example: at item 0 with offset 30, index -1 clamps to 0 and moved drops to 0.
			moved -= clamped - index;
			index = clamped;
		}
		offset -= moved * itemHeight;
		// Past either end of a non-cyclic wheel the offset is dropped and any fling is stopped, so
		// the items never pull beyond the first or last one.
		if (!cyclic && ((index == 0 && offset > 0) || (index == count - 1 && offset < 0))) {
			offset = 0;
			scroller.forceFinished(true);
		}
		changeCurrentItem(index);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// The Scroller gives absolute positions; scrollBy applies the difference from lastScrollY.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) scrollBy(delta);
			if (!scroller.isFinished()) {
				postInvalidateOnAnimation();
				return;
			}
		}
		if (!scrolling || dragging) return;
		// After a settle, or on an exact stop, the turn ends; a fling that ended between items is
		// settled first.
		if (justifying || offset == 0) {
			finishScrolling();
		} else {
			justify();
		}
	}

	/**
	 * Settles on the nearest item, then ends the turn.
	 */
	private void justify() {
		if (offset == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		// Animates the offset by -offset over 300 ms, which brings it to zero through scrollBy.
		scroller.startScroll(0, 0, 0, -offset, JUSTIFY_DURATION);
		postInvalidateOnAnimation();
	}

	private void startScrolling() {
		justifying = false;
		// Clears justifying first, so a drag that interrupts a settle is not taken for the
		// settle's end.
		if (scrolling) return;
		scrolling = true;
		for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		justifying = false;
		if (!scrolling) return;
		scrolling = false;
		for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any fling or settle, catching the wheel where it is.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the previous position minus the current one, so it is negated: a finger
			// moving down gives a positive delta and moves the items down.
			scrollBy((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			// Bounds of half the int range leave the fling open in practice; scrollBy enforces the
			// ends of a non-cyclic wheel.
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			postInvalidateOnAnimation();
			return true;
		}
	}
}
