// Stand-in for ZoomLayout's ZoomImageView (com.otaliastudios:zoomlayout), in the older form that
// the app was written for; the served 1.9.0 does not fit. An ImageView whose image is drawn through
// a ZoomEngine's pan/zoom matrix.
package com.otaliastudios.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView implements ZoomEngine.Listener {

    private final ZoomEngine engine;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        // Unlike the library's ZoomImageView, which reads its ZoomEngine settings from these XML
        // attributes, this stub hands attrs only to ImageView, so zoom and pan attributes set in a
        // layout have no effect here.
        super(context, attrs);
        engine = new ZoomEngine(context, this, this);
        engine.setUseCustomGlobalLayoutListener(true);
        setScaleType(ScaleType.MATRIX);
        updateContentSize();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (engine != null) {
            updateContentSize();
        }
    }

    private void updateContentSize() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            engine.setContentSize(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        engine.setViewSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return engine.onTouchEvent(event);
    }

    @Override
    public void onUpdate(ZoomEngine engine, Matrix matrix) {
        setImageMatrix(matrix);
    }

    @Override
    public void onIdle(ZoomEngine engine) {
    }

    public boolean isZoomedOut() {
        return engine.isZoomedOut();
    }

    public void zoomTo(float zoom, boolean animate) {
        engine.zoomTo(zoom, animate);
    }

    public void setZoomEnabled(boolean enabled) {
        engine.setZoomEnabled(enabled);
    }

    public void setDoubleTapZoomEnabled(boolean enabled) {
        engine.setDoubleTapZoomEnabled(enabled);
    }
}
