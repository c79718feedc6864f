/*
 * Shrinks the text of a text view one pixel at a time, starting from the last size set on it,
 * until its laid-out height fits the view's content height, and never goes below a minimum.
 * Changes to the text, the size, the minimum or the view's dimensions only mark a fit as owed and
 * request layout. The fit itself runs in onLayout, once real width and height exist. Each new
 * fitted size goes to the listeners in sp, with the view id.
 */
package dssl.client.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import dssl.client.screens.setup.TextAdjustedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that shrinks its text, from the size set on it down to the minimum size, until the text
 * fits in the view's height. Each time the fitted size changes the listeners get it, in sp, with
 * the view's id.
 */
public class AutoResizeTextView extends TextView {
    /**
     * This floor applies until setMinTextSize is called; the constructor converts it to pixels
     * with the current display metrics.
     */
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8f;
    private static final float STEP_PX = 1f;

    private final List<TextAdjustedListener> listeners = new ArrayList<>();

    private float maxTextSize; // px, the size set on the view
    private float minTextSize; // px
    /**
     * Starts at -1 so the first fit always reaches the listeners, whatever size it settles on.
     */
    private float lastReportedSize = -1f; // px
    /**
     * True while a fit is owed. It is cleared only once a fit has actually run, so a view laid out
     * with no room or no text keeps asking at each later layout.
     */
    private boolean needsAdjust = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = spToPx(DEFAULT_MIN_TEXT_SIZE_SP);
    }

    public void addListener(TextAdjustedListener listener) {
        listeners.add(listener);
    }

    /**
     * The smallest size the text may shrink to, in sp.
     */
    public void setMinTextSize(float size) {
        minTextSize = spToPx(size);
        requestAdjust();
    }

    /**
     * The size the text starts from before it is shrunk to fit.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Read back in pixels, so maxTextSize holds the same unit whatever unit the caller used.
        maxTextSize = getTextSize();
        requestAdjust();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // also called by the TextView constructor, before this class's fields are set
        requestAdjust();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            needsAdjust = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsAdjust)
            adjustTextSize();
    }

    private void requestAdjust() {
        needsAdjust = true;
        requestLayout();
        invalidate();
    }

    private void adjustTextSize() {
        // Compound padding also covers any drawables beside the text, so only the room left for
        // the text counts.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0)
            return;
        needsAdjust = false;

        // A copy, so trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Example: with maxTextSize 30 px, minTextSize 21 px and text that fits from 27 px down,
        // sizes 30, 29 and 28 are too tall and the loop stops at 27. If nothing fits it ends on
        // 21. A minimum above the maximum leaves the size at the maximum.
        while (size > minTextSize && textHeight(text, paint, width, size) > height)
            size = Math.max(size - STEP_PX, minTextSize);

        // This calls the superclass method directly; going through the override would make the
        // shrunk size the new maximum and request another fit.
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        if (size != lastReportedSize) {
            lastReportedSize = size;
            // Example: 27 px on a display whose scaledDensity is 1.5 is reported as 18 sp.
            float sizeSp = size / getResources().getDisplayMetrics().scaledDensity;
            for (TextAdjustedListener listener : listeners)
                listener.onTextAdjusted(sizeSp, getId());
        }
    }

    private int textHeight(CharSequence text, TextPaint paint, int width, float size) {
        paint.setTextSize(size);
        // Built with the view's own line spacing and font padding, so the measured height matches
        // what the view will draw at that size.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight();
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
