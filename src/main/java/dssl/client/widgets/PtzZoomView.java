/*
 * Shows a fading circular zoom indicator that listens to PtzFadingJoystick zoom events. Each speed
 * change restarts two alpha animations and sets the circle size. The text and tick marks are drawn
 * while the paint animation runs, and the blurred glow ring while the glow animation runs. Both
 * callbacks arrive on the main thread, since the joystick posts them through a main-looper
 * Handler.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import dssl.client.MainActivity;
import dssl.client.R;

public class PtzZoomView extends View implements PtzFadingJoystick.PtzZoomListener {

    private Paint paint = new Paint();
    private Paint glow = new Paint();

    private Path circle = new Path();

    private float radius = 0.0f;

    public PtzZoomView(Context context) {
        this(context, null);

        if (MainActivity.currentAPI >= 11)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); //workaround for blur bug
    }

    public PtzZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.channel_textsize));
        paint.setColor(Color.argb(240, 255, 255, 255));
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // glow copies paint's settings first, then overrides color and width and adds the blur.
        glow.set(paint);
        glow.setColor(Color.argb(240, 104, 104, 204));
        glow.setStrokeWidth(2.0f);
        glow.setMaskFilter(new BlurMaskFilter(3F, BlurMaskFilter.Blur.NORMAL));

        fadeout_glow_animation = new PaintAlphaAnimation(glow, 100, 0, 800);
        fadeout_paint_animation = new PaintAlphaAnimation(paint, 100, 0, 500);

        // Only the glow animation gets a listener, and its invalidate calls drive the redraws
        // during the fade.
        fadeout_glow_animation.setListener(new PaintAlphaAnimation.PaintAlphaAnimationListener() {
            @Override
            public void onAnimationComplete(PaintAlphaAnimation animation) {
                invalidate();
            }

            @Override
            public void onChangeAlpha(PaintAlphaAnimation animation) {
                invalidate();
            }
        });
    }

    private PaintAlphaAnimation fadeout_glow_animation = null;
    private PaintAlphaAnimation fadeout_paint_animation = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (fadeout_paint_animation.isRunning()) {
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;

            // The circle radius grows with the stored zoom value. For example, a 400×600 view has
            // radius 20, so previous_zoom 3 gives 20 + 3 × 20 = 80, truncated to int.
            float r = (int) (radius + previous_zoom * radius);

            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawText(text, cx - 10, cy + 5, paint);

            // Eight tick segments run along the vertical and horizontal axes, each spanning 0.25
            // to 0.75 of the base radius. They are shifted by ±r so they move with the circle.
            canvas.drawLine(getWidth() / 2, getHeight() / 2 - radius * 0.75f + r, getWidth() / 2, getHeight() / 2 - radius * 0.25f + r, paint);
            canvas.drawLine(getWidth() / 2, getHeight() / 2 + radius * 0.75f + r, getWidth() / 2, getHeight() / 2 + radius * 0.25f + r, paint);

            canvas.drawLine(getWidth() / 2, getHeight() / 2 - radius * 0.75f - r, getWidth() / 2, getHeight() / 2 - radius * 0.25f - r, paint);
            canvas.drawLine(getWidth() / 2, getHeight() / 2 + radius * 0.75f - r, getWidth() / 2, getHeight() / 2 + radius * 0.25f - r, paint);

            canvas.drawLine(getWidth() / 2 - radius * 0.75f + r, getHeight() / 2, getWidth() / 2 - radius * 0.25f + r, getHeight() / 2, paint);
            canvas.drawLine(getWidth() / 2 + radius * 0.75f + r, getHeight() / 2, getWidth() / 2 + radius * 0.25f + r, getHeight() / 2, paint);

            canvas.drawLine(getWidth() / 2 + radius * 0.75f - r, getHeight() / 2, getWidth() / 2 + radius * 0.25f - r, getHeight() / 2, paint);
            canvas.drawLine(getWidth() / 2 - radius * 0.75f - r, getHeight() / 2, getWidth() / 2 - radius * 0.25f - r, getHeight() / 2, paint);
        }

        if (fadeout_glow_animation.isRunning()) {
            circle.reset();
            circle.addCircle(getWidth() / 2, getHeight() / 2, radius + previous_zoom * radius, Path.Direction.CW);

            canvas.drawPath(circle, glow);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The base radius is 5% of the shorter side.
        radius = Math.min(w, h) * 0.05f;
    }

    private float previous_zoom = 0;

    private String text = "";

    @Override
    public void onZoom(int zoom) {
        // Zero leaves the last label in place. Positive values get a "+", and negative ones
        // already carry their minus sign.
        if (zoom != 0) text = (zoom < 0 ? "" : "+") + zoom;
    }

    @Override
    public void onSpeedChanged(float speed) {
        fadeout_paint_animation.start();
        fadeout_glow_animation.start();

        // Negative speeds are shifted up by 10, so -3 gives 7 while 3 stays 3. With the joystick's
        // clamp, the stored value stays within [0, 10], so the circle never shrinks below the base
        // radius.
        previous_zoom = speed;
        if (previous_zoom < 0)
            previous_zoom += 10;

        invalidate();
    }
}
