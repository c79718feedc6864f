package dssl.client.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Item adapters for WheelView: each item is a one-line TextView that subclasses may restyle in
 * configureTextView.
 */
public final class WheelAdapters {

	private WheelAdapters() {
	}

	/**
	 * Base of the wheel adapters: the item count and the text of each item.
	 */
	public abstract static class TextAdapter {
		protected final Context context;
		private int textSize = 0;

		protected TextAdapter(Context context) {
			this.context = context;
		}

		public abstract int getItemsCount();

		protected abstract CharSequence getItemText(int index);

		/**
		 * Size in pixels; 0 keeps the TextView's own size.
		 */
		public void setTextSize(int textSize) {
			this.textSize = textSize;
		}

		protected void configureTextView(TextView view) {
			view.setGravity(Gravity.CENTER);
			view.setLines(1);
			// The size is in pixels, hence COMPLEX_UNIT_PX. Zero or less keeps the view's own
			// size.
			if (textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		/**
		 * The view of the item at index, reusing cachedView when it is a TextView; null outside the
		 * items.
		 */
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Indexes outside the items give null, and the caller must skip them.
			if (index < 0 || index >= getItemsCount()) return null;
			// Only a TextView is reused. Any other cached view is replaced by a new TextView.
			TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
			view.setText(getItemText(index));
			configureTextView(view);
			return view;
		}
	}

	/**
	 * The integers from min to max, both included, written with an optional format such as "%02d".
	 */
	public static class NumericWheelAdapter extends TextAdapter {
		private final int minValue;
		private int maxValue;
		private final String format;

		public NumericWheelAdapter(Context context, int minValue, int maxValue) {
			this(context, minValue, maxValue, null);
		}

		public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
			super(context);
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.format = format;
		}

		public void setMaxValue(int maxValue) {
			this.maxValue = maxValue;
		}

		@Override
		public int getItemsCount() {
			// Both ends count: min 0 and max 59 give 60 items.
			return maxValue - minValue + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			int value = minValue + index;
			// For example, "%02d" turns 5 into "05".
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
	}

	public static class ArrayWheelAdapter<T> extends TextAdapter {
		private final T[] items;

		public ArrayWheelAdapter(Context context, T[] items) {
			super(context);
			this.items = items;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// String.valueOf writes a null item as "null".
			return String.valueOf(items[index]);
		}
	}
}
