/*
 * Draws a circular progress indicator. The whole disc is drawn in the idle colour, then the active
 * colour as a rectangle rising from the bottom, clipped to the same circle. setProgress clamps the
 * value to 0..max and redraws only when the value changes.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import dssl.client.R;

/**
 * Progress drawn as a disc that fills from the bottom: the filled part is masked by the circle.
 */
public class MaskedProgress extends View {
    private static final int DEFAULT_MAX = 100;

    private final Paint idlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();

    private int progress = 0;
    private int max = DEFAULT_MAX;

    public MaskedProgress(Context context) {
        this(context, null);
    }

    public MaskedProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskedProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        idlePaint.setColor(ContextCompat.getColor(context, R.color.progressIdleColor));
        activePaint.setColor(ContextCompat.getColor(context, R.color.progressActiveColor));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..max are taken as the nearest bound.
     */
    public void setProgress(int progress) {
        // Example: with max 100, 150 becomes 100 and -5 becomes 0.
        int value = Math.max(0, Math.min(progress, max));
        if (value != this.progress) {
            this.progress = value;
            invalidate();
        }
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The disc fits the smaller side of the content area and is centred in it; with no space,
        // nothing is drawn.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0)
            return;

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        canvas.drawCircle(cx, cy, radius, idlePaint);

        // Height of the fill from the bottom of the disc: radius 50 and progress 25 of 100 give 25
        // px, a quarter of the diameter.
        float filled = 2f * radius * progress / max;
        // Reset first, because addCircle appends to the path and circles would pile up across
        // draws.
        mask.reset();
        mask.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip is undone afterwards so that it does not affect later drawing on this canvas.
        int saveCount = canvas.save();
        canvas.clipPath(mask);
        canvas.drawRect(cx - radius, cy + radius - filled, cx + radius, cy + radius, activePaint);
        canvas.restoreToCount(saveCount);
    }
}
