package dssl.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dssl.client.R;

/**
 * A panel that slides away toward one edge of its parent, leaving only its handle in view. A tap
 * on the handle opens or closes it. The panel's content is the child given in the layout.
 */
public class PanelSlidingDrawer extends FrameLayout
{
	public static final int ORIENTATION_LEFT = 0;
	public static final int ORIENTATION_TOP = 1;
	public static final int ORIENTATION_RIGHT = 2;
	public static final int ORIENTATION_BOTTOM = 3;

	private static final int HANDLE_SIZE_DP = 24;

	private int orientation = ORIENTATION_RIGHT;
	private boolean opened = true;
	private ImageView handle = null;
	private final int handleSize;

	public PanelSlidingDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Handle thickness in pixels. For example, 24 dp at density 2 gives 48 px.
		handleSize = Math.round(HANDLE_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The handle is added only after inflation, so it comes after the layout's own children
		// and is drawn above them.
		handle = new ImageView(getContext());
		handle.setImageResource(R.drawable.ic_scroll_handle);
		handle.setScaleType(ImageView.ScaleType.CENTER);
		handle.setBackgroundColor(Color.LTGRAY);
		handle.setOnClickListener(v -> toggle());
		addView(handle);
		applyOrientation();
	}

	/**
	 * The edge the panel slides toward when closed: one of the ORIENTATION_* constants.
	 */
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
		applyOrientation();
	}

	public void open()
	{
		opened = true;
		slide(true);
	}

	public void close()
	{
		opened = false;
		slide(true);
	}

	public void toggle()
	{
		if (opened)
			close();
		else
			open();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The closed offset depends on the size, so it is set again at once, without animation.
		slide(false);
	}

	/**
	 * The handle sits on the edge that stays in view, and the content is kept clear of it.
	 */
	private void applyOrientation()
	{
		// Before onFinishInflate there is no handle, so setOrientation only stores the edge and
		// onFinishInflate applies it.
		if (handle == null)
			return;

		boolean horizontal = orientation == ORIENTATION_LEFT || orientation == ORIENTATION_RIGHT;
		int gravity;
		switch (orientation)
		{
			// The handle goes on the edge opposite the one the panel slides toward. A panel
			// sliding left keeps its end edge in view.
			case ORIENTATION_LEFT: gravity = Gravity.END; break;
			case ORIENTATION_TOP: gravity = Gravity.BOTTOM; break;
			case ORIENTATION_BOTTOM: gravity = Gravity.TOP; break;
			default: gravity = Gravity.START; break;
		}
		handle.setLayoutParams(new LayoutParams(
				horizontal ? handleSize : ViewGroup.LayoutParams.MATCH_PARENT,
				horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : handleSize,
				gravity));

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child == handle)
				continue;
			// The cast holds because children of this FrameLayout carry FrameLayout.LayoutParams.
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			// The margin is on the handle's side only (left, top, right, bottom), so the content
			// never lies under the handle.
			params.setMargins(
					orientation == ORIENTATION_RIGHT ? handleSize : 0,
					orientation == ORIENTATION_BOTTOM ? handleSize : 0,
					orientation == ORIENTATION_LEFT ? handleSize : 0,
					orientation == ORIENTATION_TOP ? handleSize : 0);
			child.setLayoutParams(params);
		}
		slide(false);
	}

	/**
	 * Moves the panel so that, when closed, only the handle is left in view.
	 */
	private void slide(boolean animated)
	{
		float x = 0;
		float y = 0;
		if (!opened)
		{
			switch (orientation)
			{
				// This leaves handleSize pixels showing. For example, width 300 and handle 48 move
				// the panel by -252.
				case ORIENTATION_LEFT: x = -(getWidth() - handleSize); break;
				case ORIENTATION_TOP: y = -(getHeight() - handleSize); break;
				case ORIENTATION_BOTTOM: y = getHeight() - handleSize; break;
				default: x = getWidth() - handleSize; break;
			}
		}

		// Cancelling first stops an earlier animation from overriding the new target or the jump.
		animate().cancel();
		if (animated)
		{
			animate().translationX(x).translationY(y).start();
		}
		else
		{
			setTranslationX(x);
			setTranslationY(y);
		}
	}
}
