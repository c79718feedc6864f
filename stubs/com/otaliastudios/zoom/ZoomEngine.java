// Stand-in for ZoomLayout's ZoomEngine (com.otaliastudios:zoomlayout), in the older form that the
// app was written for; the served 1.9.0 does not fit. It keeps the pan/zoom matrix that maps the
// content into the view: the content is first fitted by the transformation and placed by the
// gravity, then zoomed by pinch, double tap or calls and panned by drag, fling or calls, within the
// zoom limits and the content's bounds (a little beyond them while over-scroll / over-pinch allow
// it, settling back when the gesture ends). The listener gets each new matrix, and hears when
// the engine comes to rest. States: 0 idle, 1 scrolling, 2 pinching, 3 animating, 4 flinging.
package com.otaliastudios.zoom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

public class ZoomEngine implements ZoomApi {

    public interface Listener {
        void onUpdate(ZoomEngine engine, Matrix matrix);

        void onIdle(ZoomEngine engine);
    }

    private static final int NONE = 0;
    private static final int SCROLLING = 1;
    private static final int PINCHING = 2;
    private static final int ANIMATING = 3;
    private static final int FLINGING = 4;

    private static final int TRANSFORMATION_CENTER_INSIDE = 0;
    private static final int TRANSFORMATION_CENTER_CROP = 1;
    private static final int TYPE_REAL_ZOOM = 1;
    /** How far beyond its bounds the content may go while a gesture lasts, as a share. */
    private static final float OVER = 0.1f;

    private final View view;
    private final Listener listener;
    private final Matrix matrix = new Matrix();
    private final RectF content = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setViewSize(view.getWidth(), view.getHeight());
        }
    };
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (state != FLINGING) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                apply(scale, scroller.getCurrX(), scroller.getCurrY());
                view.postOnAnimation(this);
            } else {
                setState(NONE);
            }
        }
    };

    private int viewWidth;
    private int viewHeight;
    private boolean fitted;
    private float baseZoom = 1f;
    private float scale = 1f;
    private float transX;
    private float transY;
    private int transformation = TRANSFORMATION_CENTER_INSIDE;
    private int gravity = Gravity.CENTER;
    private float minZoom = 1f;
    private int minZoomType;
    private float maxZoom = 2.5f;
    private int maxZoomType;
    private boolean overScrollHorizontal = true;
    private boolean overScrollVertical = true;
    private boolean horizontalPanEnabled = true;
    private boolean verticalPanEnabled = true;
    private boolean overPinchable = true;
    private boolean zoomEnabled = true;
    private boolean doubleTapZoomEnabled = true;
    private int state = NONE;
    private ValueAnimator animator;
    private MotionEvent lastEvent;
    private long lastEventTime;
    private int lastEventAction;

    public ZoomEngine(Context context, View view, Listener listener) {
        this.view = view;
        this.listener = listener;
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!zoomEnabled || !fitted) {
                    return false;
                }
                setState(PINCHING);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float allowance = overPinchable ? OVER : 0f;
                float target = clamp(scale * detector.getScaleFactor(),
                        getMinZoom() * baseZoom * (1 - allowance), getMaxZoom() * baseZoom * (1 + allowance));
                zoomAround(target, detector.getFocusX(), detector.getFocusY(), true, false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                settle();
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleDetector.isInProgress() || !fitted || (!horizontalPanEnabled && !verticalPanEnabled)) {
                    return false;
                }
                setState(SCROLLING);
                float x = horizontalPanEnabled ? transX - dx : transX;
                float y = verticalPanEnabled ? transY - dy : transY;
                apply(scale, clampX(x, scale, true), clampY(y, scale, true));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scaleDetector.isInProgress() || !fitted || (!horizontalPanEnabled && !verticalPanEnabled)) {
                    return false;
                }
                int minX = (int) clampX(-Float.MAX_VALUE, scale, false);
                int maxX = (int) clampX(Float.MAX_VALUE, scale, false);
                int minY = (int) clampY(-Float.MAX_VALUE, scale, false);
                int maxY = (int) clampY(Float.MAX_VALUE, scale, false);
                int overX = overScrollHorizontal ? (int) (width() * OVER) : 0;
                int overY = overScrollVertical ? (int) (height() * OVER) : 0;
                scroller.fling((int) transX, (int) transY,
                        horizontalPanEnabled ? (int) velocityX : 0, verticalPanEnabled ? (int) velocityY : 0,
                        minX, maxX, minY, maxY, overX, overY);
                setState(FLINGING);
                view.postOnAnimation(flingStep);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapZoomEnabled || !fitted) {
                    return false;
                }
                float zoom = isZoomedOut() ? Math.min(getMaxZoom(), getZoom() * 2) : getMinZoom();
                zoomAround(zoom * baseZoom, e.getX(), e.getY(), false, true);
                return true;
            }
        });
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** With true, the view's owner reports the view size through setViewSize. */
    public void setUseCustomGlobalLayoutListener(boolean custom) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (!custom) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void setViewSize(int width, int height) {
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            fit();
        }
    }

    public void setContentSize(RectF rect) {
        if (!rect.equals(content)) {
            content.set(rect);
            fit();
        }
    }

    public int getState() {
        return state;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        process(ev);
        return state == SCROLLING || state == PINCHING;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }
        process(ev);
        return zoomEnabled || doubleTapZoomEnabled || horizontalPanEnabled || verticalPanEnabled;
    }

    private void process(MotionEvent ev) {
        // A view group hands the same down event to onInterceptTouchEvent and then onTouchEvent.
        if (ev == lastEvent && ev.getEventTime() == lastEventTime && ev.getActionMasked() == lastEventAction) {
            return;
        }
        lastEvent = ev;
        lastEventTime = ev.getEventTime();
        lastEventAction = ev.getActionMasked();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopMotion();
            setState(NONE);
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && (state == SCROLLING || state == PINCHING)) {
            settle();
        }
    }

    @Override
    public float getMaxZoom() {
        float zoom = maxZoomType == TYPE_REAL_ZOOM ? maxZoom / baseZoom : maxZoom;
        return Math.max(zoom, getMinZoom());
    }

    @Override
    public float getMinZoom() {
        return minZoomType == TYPE_REAL_ZOOM ? minZoom / baseZoom : minZoom;
    }

    @Override
    public void setOverScrollHorizontal(boolean overScroll) {
        overScrollHorizontal = overScroll;
    }

    @Override
    public void setOverScrollVertical(boolean overScroll) {
        overScrollVertical = overScroll;
    }

    @Override
    public void setHorizontalPanEnabled(boolean enabled) {
        horizontalPanEnabled = enabled;
    }

    @Override
    public void setVerticalPanEnabled(boolean enabled) {
        verticalPanEnabled = enabled;
    }

    @Override
    public void setOverPinchable(boolean overPinchable) {
        this.overPinchable = overPinchable;
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    @Override
    public void setDoubleTapZoomEnabled(boolean enabled) {
        doubleTapZoomEnabled = enabled;
    }

    @Override
    public void setTransformation(int transformation, int gravity) {
        this.transformation = transformation;
        this.gravity = gravity;
        fitted = false;
        fit();
    }

    @Override
    public void moveTo(float zoom, float x, float y, boolean animate) {
        float s = clamp(zoom, getMinZoom(), getMaxZoom()) * baseZoom;
        go(s, clampX(x * s, s, false), clampY(y * s, s, false), animate);
    }

    @Override
    public void panTo(float x, float y, boolean animate) {
        go(scale, clampX(x * scale, scale, false), clampY(y * scale, scale, false), animate);
    }

    @Override
    public void panBy(float dx, float dy, boolean animate) {
        panTo(getPanX() + dx, getPanY() + dy, animate);
    }

    @Override
    public void zoomTo(float zoom, boolean animate) {
        float s = clamp(zoom, getMinZoom(), getMaxZoom()) * baseZoom;
        zoomAround(s, width() / 2f, height() / 2f, false, animate);
    }

    @Override
    public void zoomBy(float zoomFactor, boolean animate) {
        zoomTo(getZoom() * zoomFactor, animate);
    }

    @Override
    public void zoomIn() {
        zoomBy(1.3f, true);
    }

    @Override
    public void zoomOut() {
        zoomBy(0.7f, true);
    }

    @Override
    public void realZoomTo(float realZoom, boolean animate) {
        zoomTo(realZoom / baseZoom, animate);
    }

    @Override
    public void setMaxZoom(float maxZoom, int type) {
        this.maxZoom = maxZoom;
        maxZoomType = type;
        if (fitted && getZoom() > getMaxZoom()) {
            zoomTo(getMaxZoom(), false);
        }
    }

    @Override
    public void setMinZoom(float minZoom, int type) {
        this.minZoom = minZoom;
        minZoomType = type;
        if (fitted && getZoom() < getMinZoom()) {
            zoomTo(getMinZoom(), false);
        }
    }

    @Override
    public boolean isZoomedOut() {
        return getZoom() <= getMinZoom() * 1.001f;
    }

    @Override
    public float getZoom() {
        return scale / baseZoom;
    }

    @Override
    public float getRealZoom() {
        return scale;
    }

    @Override
    public float getPanX() {
        return transX / scale;
    }

    @Override
    public float getPanY() {
        return transY / scale;
    }

    private int width() {
        return viewWidth > 0 ? viewWidth : view.getWidth();
    }

    private int height() {
        return viewHeight > 0 ? viewHeight : view.getHeight();
    }

    /** Fits the content to the view again, keeping the zoom, and places it by the gravity. */
    private void fit() {
        int width = width();
        int height = height();
        if (width <= 0 || height <= 0 || content.width() <= 0 || content.height() <= 0) {
            return;
        }
        float zoom = fitted ? getZoom() : 1f;
        float scaleX = width / content.width();
        float scaleY = height / content.height();
        baseZoom = transformation == TRANSFORMATION_CENTER_INSIDE ? Math.min(scaleX, scaleY)
                : transformation == TRANSFORMATION_CENTER_CROP ? Math.max(scaleX, scaleY) : 1f;
        fitted = true;
        stopMotion();
        float s = clamp(zoom, getMinZoom(), getMaxZoom()) * baseZoom;
        apply(s, clampX(alignX(s), s, false), clampY(alignY(s), s, false));
        setState(NONE);
    }

    private float alignX(float s) {
        float free = width() - content.width() * s;
        int horizontal = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.CENTER_HORIZONTAL ? free / 2 : horizontal == Gravity.RIGHT ? free : 0f;
    }

    private float alignY(float s) {
        float free = height() - content.height() * s;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return vertical == Gravity.CENTER_VERTICAL ? free / 2 : vertical == Gravity.BOTTOM ? free : 0f;
    }

    private float clampX(float x, float s, boolean over) {
        float free = width() - content.width() * s;
        float extra = over && overScrollHorizontal ? width() * OVER : 0f;
        return free >= 0 ? clamp(x, alignX(s) - extra, alignX(s) + extra) : clamp(x, free - extra, extra);
    }

    private float clampY(float y, float s, boolean over) {
        float free = height() - content.height() * s;
        float extra = over && overScrollVertical ? height() * OVER : 0f;
        return free >= 0 ? clamp(y, alignY(s) - extra, alignY(s) + extra) : clamp(y, free - extra, extra);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Zooms to the real zoom s keeping the view point (px, py) over the same content point. */
    private void zoomAround(float s, float px, float py, boolean over, boolean animate) {
        float factor = s / scale;
        float x = clampX(px - (px - transX) * factor, s, over);
        float y = clampY(py - (py - transY) * factor, s, over);
        if (over) {
            apply(s, x, y);
        } else {
            go(s, x, y, animate);
        }
    }

    /** Brings the content back within its zoom limits and bounds after a gesture. */
    private void settle() {
        float s = clamp(getZoom(), getMinZoom(), getMaxZoom()) * baseZoom;
        float factor = s / scale;
        float px = width() / 2f;
        float py = height() / 2f;
        float x = clampX(px - (px - transX) * factor, s, false);
        float y = clampY(py - (py - transY) * factor, s, false);
        if (s == scale && x == transX && y == transY) {
            setState(NONE);
        } else {
            go(s, x, y, true);
        }
    }

    private void go(float s, float x, float y, boolean animate) {
        stopMotion();
        if (!animate) {
            apply(s, x, y);
            setState(NONE);
            return;
        }
        final float s0 = scale;
        final float x0 = transX;
        final float y0 = transY;
        final ValueAnimator move = ValueAnimator.ofFloat(0f, 1f);
        move.setDuration(280);
        move.setInterpolator(new DecelerateInterpolator());
        move.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            apply(s0 + (s - s0) * f, x0 + (x - x0) * f, y0 + (y - y0) * f);
        });
        move.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == move) {
                    animator = null;
                    setState(NONE);
                }
            }
        });
        animator = move;
        setState(ANIMATING);
        move.start();
    }

    private void stopMotion() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        scroller.forceFinished(true);
    }

    private void apply(float s, float x, float y) {
        scale = s;
        transX = x;
        transY = y;
        matrix.setScale(s, s);
        matrix.postTranslate(x, y);
        listener.onUpdate(this, matrix);
    }

    private void setState(int newState) {
        int old = state;
        state = newState;
        if (newState == NONE && old != NONE) {
            listener.onIdle(this);
        }
    }
}
