/*
 * Draws a joystick knob bitmap and turns single-finger drags into turn speeds for an attached
 * PtzFadingJoystick. A drag is measured from where the finger went down, not from the knob, and
 * lifting the finger starts the joystick's fade. Touches do not move the knob directly. setSpeed
 * places it from a pair of speeds, so it can follow the fading values.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dssl.client.R;

public class PtzJoystickView extends View implements View.OnTouchListener {

    private Bitmap joy = null;
    private Paint paint = new Paint();

    private float radius = 0.0f;
    private float x_center = 0.0f;
    private float y_center = 0.0f;

    private float x_joystick_position = 0.0f;
    private float y_joystick_position = 0.0f;

    private float x0_drag = 0.0f;
    private float y0_drag = 0.0f;

    private PtzFadingJoystick ptz_joystick = null;

    public PtzJoystickView(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public PtzJoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onSizeChanged has decoded the bitmap.
        if (joy == null)
            return;

        canvas.drawBitmap(joy, x_joystick_position, y_joystick_position, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        decodeBitmapFromResource((int) (w * 0.33f), (int) (h * 0.33f));

        // Positions are top-left corners. Centering subtracts half the bitmap size, and radius is
        // how far that corner may travel horizontally from the center.
        radius = w / 2 - joy.getWidth() / 2;

        x_center = w / 2 - joy.getWidth() / 2;
        y_center = h / 2 - joy.getHeight() / 2;

        x_joystick_position = x_center;
        y_joystick_position = y_center;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        int action = event.getAction();
        int pointers = event.getPointerCount();

        // Gestures with more than one finger are consumed but ignored.
        if (pointers != 1) return true;

        if (action == MotionEvent.ACTION_DOWN) {
            x0_drag = x;
            y0_drag = event.getY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (ptz_joystick != null)
                ptz_joystick.fading();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (ptz_joystick != null) {
                // A drag of 30% of the view size maps to speed 10. For example, on a 500 px wide
                // view, 75 px to the right gives 75 / 150 × 10 = 5. Y is negated so that dragging
                // up gives a positive speed, and FadingSpeed clamps larger drags.
                ptz_joystick.turn(
                        (event.getX() - x0_drag) / (getWidth() * 0.3f) * 10,
                        -(event.getY() - y0_drag) / (getHeight() * 0.3f) * 10
                );
            }
        }

        return true;
    }

    public void setPtzJoystick(PtzFadingJoystick ptz_joystick) {
        this.ptz_joystick = ptz_joystick;
    }

    public PtzFadingJoystick getPtzJoystick() {
        return this.ptz_joystick;
    }

    /**
     * atan2(x, y) gives the direction as a unit vector, with dx = sin and dy = cos. The speeds
     * scaled by 0.1 replace a component only when smaller. So (10, 10) keeps 0.707 on both axes
     * and sits on the rim, while (3, 0) moves the knob 0.3 of the radius to the right.
     */
    public void setSpeed(float ptz_speed_x, float ptz_speed_y) {
        double angle = Math.atan2(ptz_speed_x, ptz_speed_y);

        float dx = (float) Math.sin(angle);
        float dy = (float) Math.cos(angle);

        float x = ptz_speed_x * 0.1f;
        float y = ptz_speed_y * 0.1f;

        // keep the knob inside the unit circle
        if (Math.abs(x) <= Math.abs(dx)) {
            dx = x;
        }

        if (Math.abs(y) <= Math.abs(dy)) {
            dy = y;
        }

        x_joystick_position = x_center + dx * radius;
        // Subtracted because screen y grows downward while a positive speed means up.
        y_joystick_position = y_center - dy * radius;

        invalidate();
    }

    /**
     * Takes the smaller of the two rounded size ratios, so the side that needs less scaling is not
     * shrunk below the request. For example, 400×300 against 100×100 gives ratios 4 and 3, so the
     * result is 3.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int photoWidth = options.outWidth;
        final int photoHeight = options.outHeight;

        int scale = 1;
        if (photoHeight > reqHeight || photoWidth > reqWidth) {
            final int halfPhotoHeight = Math.round((float) photoHeight / (float) reqHeight);
            final int halfPhotoWidth = Math.round((float) photoWidth / (float) reqWidth);
            scale = halfPhotoHeight < halfPhotoWidth ? halfPhotoHeight : halfPhotoWidth;
        }
        return scale;
    }

    private void decodeBitmapFromResource(int w, int h) {
        // The first decode with inJustDecodeBounds only reads the size. On a resize, the previous
        // bitmap is recycled before being replaced.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ptz_joystick, options);
        options.inSampleSize = calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        options.inDither = true;

        if (joy != null) {
            joy.recycle();
        }

        joy = BitmapFactory.decodeResource(getResources(), R.drawable.ptz_joystick, options);
    }
}
