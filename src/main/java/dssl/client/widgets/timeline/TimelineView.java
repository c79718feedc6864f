/*
 * Draws a horizontal timeline of one day, 0 to 86400 seconds, with archive records, tick marks,
 * hour and minute labels and cursor overlays, and turns pan, fling, pinch and tap gestures into
 * changes of the visible window. The window is held in begin_seconds and end_seconds. Every change
 * to it ends in setTimelineRange, which clamps it to the day, tells the OnTimelineChangeListener
 * and redraws. Seconds and pixels are converted only through getPositionByOffset and
 * getOffsetByPosition over timeline_rect, which onSizeChanged sets. Intervals and Records may be
 * replaced from other threads under their own locks, and dispatchDraw reads them under the same
 * locks. Move and zoom animations and the Timer-driven edge glows all feed back into
 * moveTimelineBy and setTimelineDuration.
 */
package dssl.client.widgets.timeline;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SimpleAnimatorListener;
import dssl.client.extensions.ColorUtils;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view keeps a visible window inside one day plus a zoom level (current_sensitivity) that sets
 * the tick spacing. setTimelineChangeListener must be called before the first layout or range
 * change, because onSizeChanged and setTimelineRange call it without a null check.
 */
public class TimelineView extends TimelineBase {

    /**
     * Common start and stop contract for the move and zoom animations, so startMoveAnimation can
     * swap one running animation for another without knowing its kind.
     */
    private interface Animation {
        void start();
        void stop();
    }

    /**
     * Value of currentProgress before setProgress is first called.
     */
    public static final long UNINITIALIZED = -1;

    /**
     * Length in milliseconds of both the animated move and the animated zoom.
     */
    private static final int TIMELINE_ANIMATION_DURATION = 800;
    private static final float TIMELINE_ANIMATION_INTERPOLATOR_VALUE = 1.1f;
    /**
     * Pixels by which minute labels sit lower than the bold hour labels.
     */
    private static final int MINUTES_OFFSET            = 10;
    /**
     * Upper bound for every position and for the visible duration. The lower bound is 0.
     */
    private static final long seconds_in_day = 86400;

    /**
     * Share of the view height left above timeline_rect for labels, added to the height of the
     * bold text.
     */
    private static final float timeline_margin_top = 0.2f;
    private static final float timeline_margin_horizontal = 0.08f;

    /**
     * Shortest visible duration allowed, 240 seconds, equal to the finest zoom level.
     */
    private static final long minimal_timeline_seconds = GradationSensitivity.M4.value;

    /**
     * Visible window in seconds of the day. setTimelineRange keeps end_seconds - begin_seconds
     * equal to duration.
     */
    public long begin_seconds = 0;
    public long end_seconds   = seconds_in_day;
    /**
     * Cached window length used by the pixel and second conversions. It is only recomputed in
     * setTimelineRange.
     */
    public long duration = end_seconds - begin_seconds;

    private Paint backgroundPaint;
    private Paint dividerPaint;

    /**
     * True while the user is dragging or pinching. The gesture callbacks set these flags, and
     * dispatchTouchEvent clears them on down, up, cancel and outside, so automatic scrolling is
     * skipped only during a gesture.
     */
    private boolean timeline_move = false;
    private boolean timeline_zoom = false;

    private ArrayList<CursorIndicator> cursors  = new ArrayList<>();
    private OnChangePositionListener   listener;

    private GradationSensitivity current_sensitivity  = GradationSensitivity.H24;
    private GradationSensitivity maximumZoomLevel     = GradationSensitivity.H24;
    /**
     * Ratio of the current visible duration to current_sensitivity.value. Pinch zoom divides it by
     * the gesture scale factor to get the next duration.
     */
    private float                mScaleFactor         = (1.0f * seconds_in_day) / current_sensitivity.value;

    private int cursorColor, controlColor;

    /**
     * Edge glows. The animations fade the paint alpha while the bitmap, or a plain line if there
     * is no bitmap, is drawn at the left or right edge when the window hits the start or end of
     * the day.
     */
    PaintAlphaAnimation break_move_end_timeline_animation = null;
    Bitmap break_move_end_timeline = null;
    PaintAlphaAnimation break_move_begin_timeline_animation = null;
    Bitmap break_move_begin_timeline = null;

    /**
     * The single running move or zoom animation. startMoveAnimation stops it before replacing it.
     */
    Animation fading_move_timeline_animation = null;

    private GestureDetector       gesture_detector = null;
    private ScaleGestureDetector  scale_detector   = null;

    /**
     * Measured sizes of the text "00", used to center labels and to work out how many labels fit
     * across the width.
     */
    private float  graduation_text_width        = 0;
    private float  graduation_bold_text_width   = 0;
    private float  graduation_bold_text_height  = 0;

    private Paint  graduation_paint               = new Paint();
    private Paint  sStrokePaint                   = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint  graduation_text                = new Paint();
    private Paint  graduation_bold_text           = new Paint();
    private Paint  graduation_hint_text           = new Paint();


    private Paint  break_timeline_begin_glow      = null;
    private Paint  break_timeline_end_glow        = null;
    private Path   move_break_begin_path          = new Path();
    private Path   move_break_end_path            = new Path();
    private Path   clipPath                       = new Path();

    /**
     * Largest number of labels that fit across timeline_rect. drawTimeline doubles the label
     * spacing until the label count is no more than this.
     */
    private int    max_text_graduation            = 2;

    /**
     * Area where records and ticks are drawn: the full width, from below the label band to the
     * bottom of the view.
     */
    private RectF timeline_rect          = new RectF();
    /**
     * Reused by drawRecordRect for each record, so after a draw it holds the rectangle of the last
     * record drawn.
     */
    private RectF archive_records_rect   = new RectF();

    private OnTimelineChangeListener timelineChangeListener;

    /**
     * View bounds inside the padding, returned by getTimelineBounds.
     */
    private RectF viewRect = new RectF();

    /**
     * Locks guarding intervals and records, which setters may replace from a background thread
     * while dispatchDraw iterates them.
     */
    private final Object intervalFence = new Object();
    private ArrayList<Interval> intervals = new ArrayList<>();

    private final Object recordsFence = new Object();
    private Records records = null;

    private String    loading_timeline_text;
    private Rect      loading_timeline_bound = new Rect();

    /**
     * Cursor position in seconds, clamped to the day by setProgress.
     */
    private long currentProgress = UNINITIALIZED;

    /**
     * Returns a snapshot copy made under the lock, so the caller can iterate it while the view
     * swaps in a new list.
     */
    public ArrayList<Interval> getIntervals() {
        synchronized (intervalFence) {
            return new ArrayList<Interval>(intervals);
        }
    }

    /**
     * Returns a clone of the current records, or the shared empty instance when none are set, such
     * as after clear().
     */
    public Records getRecords() {
        synchronized (recordsFence) {
            return records != null ? records.clone() : Records.EMPTY_RECORDS;
        }
    }

    /**
     * Hands out the shared mutable rectangle of the last drawn record, not a copy.
     */
    public RectF getRecordsBounds() {
        return archive_records_rect;
    }

    /**
     * Hands out the live padded bounds set in onSizeChanged.
     */
    public RectF getTimelineBounds() {
        return viewRect;
    }

    /**
     * Steps one level down the enum to a shorter span. At M4 the next level is M4 itself, so
     * nothing happens.
     */
    public void zoomStepIn() {
        GradationSensitivity sensitivityForStepIn = GradationSensitivity.getNextSensitivity(current_sensitivity);
        if (sensitivityForStepIn != current_sensitivity) {
            setZoomLevel(sensitivityForStepIn);
        }
    }

    /**
     * Steps one level up the enum to a longer span. At H24 nothing happens.
     */
    public void zoomStepOut() {
        GradationSensitivity sensitivityForStepOut = GradationSensitivity.getPreviousSensitivity(current_sensitivity);
        if (sensitivityForStepOut != current_sensitivity) {
            setZoomLevel(sensitivityForStepOut);
        }
    }

    /**
     * Lifts the zoom-out cap back to a full day.
     */
    public void clearZoomMaximumLevel() {
        maximumZoomLevel = GradationSensitivity.H24;
    }

    /**
     * maximumZoomLevel caps the visible duration, not the magnification. If the current span is
     * longer than the new cap, the view zooms in to the cap right away.
     */
    public void setZoomMaximumLevel(GradationSensitivity maximumLevel) {
        maximumZoomLevel = maximumLevel;
        if(current_sensitivity.value > maximumZoomLevel.value)
            setZoomLevel(maximumZoomLevel);
    }

    /**
     * Zooms around the cursor's current x position. Before any progress is set, currentProgress is
     * UNINITIALIZED (-1).
     */
    public void setZoomLevel(GradationSensitivity sensitivity) {
        scaleTimeline(sensitivity, getOffsetByPosition(currentProgress));
    }

    /**
     * Pinch path. For example, at H24 mScaleFactor is 1. A scale factor of 2 gives 0.5, so the new
     * duration is 86400 * 0.5 = 43200 seconds, which setTimelineDuration applies around the pinch
     * focus. Factors below 0.1 are raised to 0.1 to bound a single zoom-out step.
     */
    private void scaleTimeline(float scaleFactor, float centerOffset) {
        float zoomCoefficient = Math.max(0.1f, scaleFactor);
        float newScaleFactor = mScaleFactor / zoomCoefficient;
        int newDuration = (int) (current_sensitivity.value * newScaleFactor);
        // Zooming out past the cap is ignored as a whole, leaving both the window and mScaleFactor
        // unchanged.
        if(newDuration > maximumZoomLevel.value) {
            return;
        }

        mScaleFactor = newScaleFactor;
        setTimelineDuration(newDuration, centerOffset);
    }

    /**
     * Jumps straight to a preset level around centerOffset. Afterwards the duration equals the
     * level's value, so mScaleFactor becomes 1.
     */
    private void scaleTimeline(GradationSensitivity timelineDuration, float centerOffset) {
        // Every enum value already lies between 240 and 86400, so this clamp leaves enum values
        // unchanged.
        long newDuration = Math.max(minimal_timeline_seconds, Math.min(timelineDuration.value, seconds_in_day));
        if(newDuration > maximumZoomLevel.value) {
            return;
        }

        this.current_sensitivity = timelineDuration;
        updateTimelineRange(newDuration, centerOffset);
        mScaleFactor = (float) newDuration / this.current_sensitivity.value;
    }

    /**
     * Applies a free duration around a pixel pivot, then picks the preset level whose tick layout
     * matches the new span. Both the pinch and the animated zoom call it on every frame.
     */
    private void setTimelineDuration(long newDuration, float centerOffset) {
        long currentDuration = this.duration;

        // When the requested span is outside the day or below the minimum, the ratio is reset to
        // the current state and both edge glows flash to show the limit.
        if (newDuration > seconds_in_day || newDuration < minimal_timeline_seconds) {
            mScaleFactor = (float) currentDuration / this.current_sensitivity.value;
            break_move_begin_timeline_animation.start();
            break_move_end_timeline_animation.start();
        }

        newDuration = Math.max(minimal_timeline_seconds, Math.min(newDuration, seconds_in_day));
        updateTimelineRange(newDuration, centerOffset);
        // The duration is already clamped to the day here, which the enum lookup relies on. For
        // example, 43200 maps to H12 and a ratio of 1.
        current_sensitivity = GradationSensitivity.getSensitivityForValue(newDuration);
        mScaleFactor = (float) newDuration / this.current_sensitivity.value;
    }

    /**
     * Splits the change in length between the two ends in proportion to where the pivot sits in
     * timeline_rect, so the second under the pivot stays put. For example, with width 1000, pivot
     * 250 and a change from 86400 to 43200, left_part is 10800 and right_part is 32400, giving
     * 10800..54000. The pivot second, 21600, is unchanged.
     */
    private void updateTimelineRange(long newDuration, float centerOffset) {
        long oldDuration     = this.duration;
        long inc_duration = Math.abs(newDuration - oldDuration);
        // The pivot is clamped into the rect first, so a pivot outside the rect, such as an
        // uninitialized cursor offset, acts like the nearer edge.
        long left_part = (long) (Math.max(0, Math.min(timeline_rect.width(), centerOffset - timeline_rect.left)) / timeline_rect.width() * inc_duration);
        long right_part = inc_duration - left_part;

        if (newDuration > oldDuration) {
            setTimelineRange(begin_seconds - left_part, end_seconds + right_part);
        } else {
            setTimelineRange(begin_seconds + left_part, end_seconds - right_part);
        }
    }

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineView(Context context) {
        this(context, null);
    }

    /**
     * Cursors are drawn last in dispatchDraw and notified of progress state changes.
     */
    public void addCursor(CursorIndicator cursor) {
        cursors.add(cursor);
    }

    /**
     * Drops all data and redraws from any thread. With no intervals and no records, the loading
     * text is drawn.
     */
    public void clear() {
        synchronized (intervalFence) {
            intervals.clear();
        }

        synchronized (recordsFence) {
            records = null;
        }

        if(MainActivity.isMainThread())
            invalidate();
        else postInvalidate();
    }

    /**
     * In the layout editor only the styles are loaded. The detectors and colors need a running
     * app.
     */
    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadStyles(attrs);

        if (isInEditMode())
            return;

        scale_detector   = new ScaleGestureDetector(context, new ScaleListener());
        gesture_detector = new GestureDetector(context, new ScrollTimelineDetector());

        initActivityLevelColors();
    }

    /**
     * Reads the colors from XML attributes, with defaults, into this view's paints and into
     * timelineColor, unknownTimelineColor and soundTimelineColor, which are declared in
     * TimelineBase.
     */
    private void loadStyles(AttributeSet attrs){
        if (isInEditMode())
            return;

        Context context = this.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimelineView);

        int _background     = a.getColor(R.styleable.TimelineView_timelineBackgroundColor, Color.BLACK);
        timelineColor       = a.getColor(R.styleable.TimelineView_timelineColor, Color.RED);
        unknownTimelineColor= a.getColor(R.styleable.TimelineView_timelineUnknownColor, Color.BLUE);
        soundTimelineColor  = a.getColor(R.styleable.TimelineView_timelineSoundColor, Color.YELLOW);

        int _divider        = a.getColor(R.styleable.TimelineView_timelineDividerColor, Color.DKGRAY);

        controlColor        = a.getColor(R.styleable.TimelineView_timelineControlColor, Color.LTGRAY);
        int _hintControl    = a.getColor(R.styleable.TimelineView_timelineHintControlColor, Color.LTGRAY);
        cursorColor         = a.getColor(R.styleable.TimelineView_timelineCursorColor, ColorUtils.getColor(this, R.attr.colorAccent));

        a.recycle();

        backgroundPaint = makePaintFromColor(_background);
        dividerPaint = makePaintFromColor(_divider);
        dividerPaint.setStrokeWidth(1.0f);

        // The glow paints start fully transparent. PaintAlphaAnimation raises them to alpha 100
        // and fades them to 0 in 500 ms, ending transparent again.
        break_timeline_begin_glow = new Paint();
        break_timeline_begin_glow.setAntiAlias(true);
        break_timeline_begin_glow.setDither(true);
        break_timeline_begin_glow.setStrokeWidth(1f);
        break_timeline_begin_glow.setStyle(Paint.Style.STROKE);
        break_timeline_begin_glow.setStrokeJoin(Paint.Join.ROUND);
        break_timeline_begin_glow.setStrokeCap(Paint.Cap.ROUND);
        break_timeline_begin_glow.setColor(Color.argb(0, 204, 204, 204));
        break_timeline_begin_glow.setStrokeWidth(Utils.pixelSizeFromDp(30));

        break_timeline_end_glow = new Paint(break_timeline_begin_glow);
        break_timeline_end_glow.setColor(Color.argb(0, 204, 204, 204));
        break_timeline_end_glow.setStrokeWidth(Utils.pixelSizeFromDp(30));

        graduation_paint.setColor(controlColor);
        graduation_text.setColor(controlColor);
        graduation_text.setAntiAlias(true);
        graduation_text.setTextSize(Utils.pixelSizeFromDp(10));

        graduation_bold_text.setColor(controlColor);
        graduation_bold_text.setAntiAlias(true);
        graduation_bold_text.setTextSize(Utils.pixelSizeFromDp(12));
        graduation_bold_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        graduation_hint_text.setColor(_hintControl);
        graduation_hint_text.setAntiAlias(true);
        graduation_hint_text.setTextSize(Utils.pixelSizeFromDp(12));
        graduation_hint_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // The bold "00" width and height set the label band and label offsets. onSizeChanged
        // measures them again before laying out.
        Rect char_bounds = new Rect();
        graduation_text.getTextBounds("00", 0, 2, char_bounds);
        graduation_text_width = char_bounds.width();
        graduation_bold_text.getTextBounds("00", 0, 2, char_bounds);
        graduation_bold_text_width = char_bounds.width();
        graduation_bold_text_height = char_bounds.height();

        sStrokePaint.setStrokeWidth(1);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(Color.WHITE);

        break_move_begin_timeline_animation = new PaintAlphaAnimation(break_timeline_begin_glow, 100, 0, 500);
        break_move_end_timeline_animation = new PaintAlphaAnimation(break_timeline_end_glow, 100, 0, 500);

        loading_timeline_text = context.getResources().getString(R.string.loading_timeline);

        graduation_text.getTextBounds(loading_timeline_text, 0, loading_timeline_text.length(), loading_timeline_bound);
    }

    /**
     * Clamps the window to the day while keeping its length where it can. For example, (-100,
     * 3500) gives begin 0, and the 100 seconds lost are added to the end, giving 0..3600. (83000,
     * 87000) clamps end to 86400 and moves begin back by 600 to 82400. The listener receives the
     * requested values, not the clamped ones.
     */
    public void setTimelineRange(long _begin, long _end) {
        end_seconds = Math.min(seconds_in_day, Math.max(minimal_timeline_seconds, _end));
        final long too_keep_delta = Math.abs(_end - end_seconds);
        begin_seconds = Math.max(0, Math.min(seconds_in_day - minimal_timeline_seconds, _begin));
        final long too_balance_delta = Math.abs(_begin - begin_seconds);

        // Only one correction is applied. If the end was clamped, the begin moves back, which
        // takes priority over extending the end.
        if(too_keep_delta != 0) begin_seconds -= too_keep_delta;
        else if(too_balance_delta != 0) end_seconds += too_balance_delta;

        duration      = end_seconds - begin_seconds;

        // This reaches the listener without a null check, so setTimelineChangeListener must
        // already have been called.
        this.timelineChangeListener.onRangeChanged(_begin, _end);

        if(MainActivity.isMainThread())
            invalidate();
        else postInvalidate();
    }

    /**
     * Maps a pixel x to a second in the window and clamps it to the day. For example, with
     * timeline_rect from 0 to 1000 and the window 0..86400, x 500 maps to 43200.
     */
    long getPositionByOffset(float offset) {
        final float offsetValue = (offset - timeline_rect.left) / timeline_rect.width();
        return Math.min(Math.max(begin_seconds + (long) ((duration) * offsetValue), 0), seconds_in_day);
    }

    /**
     * Inverse of getPositionByOffset without clamping. Positions outside the window map to x
     * values outside timeline_rect, which the clip in drawArchiveRecords hides.
     */
    float getOffsetByPosition(long position) {
        return timeline_rect.left + (float) (position - begin_seconds) / duration * timeline_rect.width();
    }

    public void setOnChangePositionListener(OnChangePositionListener _listener) {
        this.listener = _listener;
    }

    public void setTimelineChangeListener(OnTimelineChangeListener _listener) {
        this.timelineChangeListener = _listener;
    }

    /**
     * The object passed in is stored as is. Any thread may call this, and the redraw is posted
     * when off the main thread.
     */
    public void setRecords(Records records) {
        synchronized (recordsFence) {
            this.records = records;
        }
        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Stores the caller's list itself, not a copy, under the lock that drawing also takes.
     */
    public void setIntervals(ArrayList<Interval> intervals) {
        synchronized (intervalFence) {
            this.intervals = intervals;
        }
        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Clamps to the day and then tells every cursor whether the position is settled or still
     * loading. invalidate() is called directly, so this is meant for the main thread.
     */
    public void setProgress(long progress, boolean indeterminate) {
        long tmp = currentProgress;
        currentProgress = Math.max(Math.min(progress, TimelineView.seconds_in_day), 0);

        invalidate();

        if(indeterminate) {
            for(CursorIndicator cursor : cursors)
                cursor.onSetIdenterminate();
        } else {
            for(CursorIndicator cursor : cursors)
                cursor.onSetSettled();
        }
    }

    public int getCursorColor() {
        return cursorColor;
    }

    /**
     * Scrolls so that position sits at visibility_width_begin of the window, unless it already
     * lies between begin and end. Nothing happens during a user gesture, so automatic scrolling
     * does not fight the finger. immediately selects the 800 ms animation, and false moves in one
     * step.
     */
    private void scrollEnsureVisible(final float visibility_width_begin, float visibility_width_end, boolean immediately) {
        scrollEnsureVisible(currentProgress, visibility_width_begin, visibility_width_end, immediately);
    }

    private void scrollEnsureVisible(long position, final float visibility_width_begin, float visibility_width_end, boolean immediately) {
        if (timeline_move || timeline_zoom)
            return;
        final long delta = getScrollDelta(position, visibility_width_begin, visibility_width_end);
        if(immediately) flingTimeline(delta);
        else moveTimelineBy(delta, false);
    }

    /**
     * Returns the signed shift for moveTimelineBy, where positive moves the window earlier. For
     * example, with 0.2 and 0.8, duration 3600, begin 0 and position 3000 (past 2880), the result
     * is 720 - 3000 = -2280. The new begin is then 2280, and 3000 sits at 20% of the window.
     * Positions before begin, or within the first 20%, are also moved to 20%. Positions in between
     * give 0.
     */
    private long getScrollDelta(long position, float visibility_width_begin, float visibility_width_end) {
        final long right_part      = (long) (duration * visibility_width_begin);
        final long left_part       = (long) (duration * visibility_width_end);

        if(position > begin_seconds + left_part)
            return begin_seconds + right_part - position;
        else if(position < begin_seconds)
            return begin_seconds - position + right_part;
        else if(position < begin_seconds + right_part)
            return Math.abs(position - (begin_seconds + right_part));

        return 0;
    }

    /**
     * Centers an arbitrary second. With 0.5 and 0.5 every position other than the exact middle
     * yields a shift.
     */
    public void scrollEnsureCenteredValue(long timeInSeconds) {
        scrollEnsureVisible(timeInSeconds, 0.5f, 0.5f, true);
    }

    public void scrollEnsureCenter() {
        scrollEnsureVisible(0.5f, 0.5f, true);
    }


    /**
     * If the current span is shorter than the target, it first jumps out to the target level. Then
     * it animates the cursor to the center and afterwards animates the duration from the current
     * level to the target, pivoting on the cursor.
     */
    public void scrollAndZoomToCursor(GradationSensitivity cameraCurrentSens) {
        if(current_sensitivity.value < cameraCurrentSens.value) {
            setZoomLevel(cameraCurrentSens);
        }

        if (timeline_move || timeline_zoom)
            return;
        final long delta = getScrollDelta(currentProgress, 0.5f, 0.5f);
        // The zoom start is read after the possible setZoomLevel above, so it may equal the
        // target, and then the zoom part changes nothing.
        MoveAndZoomAnimation animation =
                new MoveAndZoomAnimation((int)delta, TIMELINE_ANIMATION_DURATION, (int)current_sensitivity.value, (int)cameraCurrentSens.value, currentProgress);
        startMoveAnimation(animation);
    }

    public void scrollEnsureVisible() {
        scrollEnsureVisible(0.2f, 0.8f, true);
    }

    /**
     * Animated shift by delta seconds, with the edge glow shown if it reaches the start or end of
     * the day.
     */
    private void flingTimeline(long delta) {
        Animation animation = new MoveTimelineAnimation((int)delta, TIMELINE_ANIMATION_DURATION);
        startMoveAnimation(animation);
    }

    /**
     * Keeps at most one move or zoom animation alive. The previous one is cancelled before the new
     * one starts.
     */
    private void startMoveAnimation(Animation animation) {
        if (fading_move_timeline_animation != null) {
            fading_move_timeline_animation.stop();
            fading_move_timeline_animation = null;
        }
        fading_move_timeline_animation = animation;
        fading_move_timeline_animation.start();
    }

    /**
     * True when the cursor lies outside the visible window.
     */
    private boolean isOutsideCursor() {
        return currentProgress < begin_seconds || currentProgress > end_seconds;
    }

    /**
     * Overlap test between the interval and the window. It is true when the start or the finish
     * falls inside the window, or when the interval covers it entirely.
     */
    private boolean insideTimeline(Interval interval) {
        final int left_position = (int) getPositionByOffset(timeline_rect.left);
        final int right_position = (int) getPositionByOffset(timeline_rect.right);

        return interval.getStart() >= left_position && interval.getStart() < right_position ||
                interval.getFinish() >= left_position && interval.getFinish() <= right_position ||
                interval.getStart() < left_position && interval.getFinish() > right_position;
    }

    /**
     * Minute within the hour, 0 to 59, as two digits.
     */
    private String getMinuteDurationString(long viewOffsetInSeconds) {
        long time = viewOffsetInSeconds % 3600 / 60;
        return twoDigitString(time);
    }

    private String getHourDurationString(long viewOffsetInSeconds) {
        long time = viewOffsetInSeconds / 3600;

        return twoDigitString(time);
    }

    /**
     * Hour after the given second, capped at 24 so the right-edge hint never shows 25.
     */
    private String getNextHour(long viewOffsetInSeconds) {
        long time = Math.min(viewOffsetInSeconds / 3600 + 1, 24);

        return twoDigitString(time);
    }

    /**
     * Formats as HH:MM, adding :SS only when the seconds are not zero.
     */
    private String getDurationString(long viewOffsetInSeconds) {
        final long hour = viewOffsetInSeconds / 3600;
        final long minute = viewOffsetInSeconds % 3600 / 60;
        final long second = viewOffsetInSeconds % 60;
        if(second > 0) {
            return twoDigitString(hour) + ":" + twoDigitString(minute) + ":" + twoDigitString(second);
        } else {
            return twoDigitString(hour) + ":" + twoDigitString(minute);
        }
    }

    /**
     * Pads values 0 to 9 with a leading zero. Larger values are printed as is.
     */
    private String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }

        if (number < 10) {
            return "0" + number;
        }

        return number + "";
    }

    /**
     * Feeds every event to both the tap or scroll detector and the pinch detector, so a pinch and
     * a pan can be active in the same sequence. The detectors run before the flags are cleared, so
     * a fling started on ACTION_UP still launches its animation.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retVal = super.dispatchTouchEvent(ev);
        final int action = ev.getAction();
        retVal |= gesture_detector.onTouchEvent(ev);
        retVal |= scale_detector.onTouchEvent(ev);
        // Every branch here does the same thing: any terminal or initial action ends the gesture
        // state that blocks automatic scrolling.
        if(action == MotionEvent.ACTION_DOWN) {
            timeline_zoom = false;
            timeline_move = false;
        }else if(action == MotionEvent.ACTION_UP) {
            timeline_zoom = false;
            timeline_move = false;
        }
        else if(action == MotionEvent.ACTION_CANCEL) {
            timeline_zoom = false;
            timeline_move = false;
        }
        else if(action == MotionEvent.ACTION_OUTSIDE) {
            timeline_zoom = false;
            timeline_move = false;
        }
        return retVal;
    }

    /**
     * Lays out the label band and timeline_rect from the new size, tells the listener about the
     * new rect and works out how many "00" label pairs fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode())
            return;
        Rect char_bounds = new Rect();
        graduation_text.getTextBounds("00", 0, 2, char_bounds);
        graduation_text_width = char_bounds.width();
        graduation_bold_text.getTextBounds("00", 0, 2, char_bounds);
        graduation_bold_text_width = char_bounds.width();
        graduation_bold_text_height = char_bounds.height();

        // The rect top is the bold text height plus 20% of the view height. The labels and ticks
        // are drawn above this line.
        timeline_rect.set(0, graduation_bold_text_height + h * timeline_margin_top, w, h);
        timelineChangeListener.onTimelineRectChanged(timeline_rect);
        max_text_graduation = (int) (timeline_rect.width() / (graduation_bold_text_width * 2));

        viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        // The glow bitmaps are made once, on the first size change, with the timeline height of
        // that moment. Later size changes keep them.
        if (break_move_begin_timeline == null)
            break_move_begin_timeline = generateGlowBitmap(0, false);
        if (break_move_end_timeline == null)
            break_move_end_timeline = generateGlowBitmap(1, false);
    }

    /**
     * Builds a 30 dp wide glow strip as tall as timeline_rect. With coef 0 the linear gradient
     * runs from controlColor at the left edge to transparent at the right, which is the
     * start-of-day glow. With coef 1 it is mirrored for the end-of-day glow. If creation throws,
     * the stack trace is printed and null or a partial bitmap is returned, and then
     * drawArchiveRecords draws a plain stroked line instead.
     */
    private Bitmap generateGlowBitmap(float coef, boolean radial) {
        Bitmap bitmap = null;
        try {
            int width = Utils.pixelSizeFromDp(30);
            int height = (int) timeline_rect.height();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint ovalPaint = new Paint();
            ovalPaint.setDither(true);
            Canvas canvas = new Canvas(bitmap);
            if(!radial) {
                Shader shader = new LinearGradient(width - (width * coef), height / 2, width * coef, height / 2, Color.TRANSPARENT, controlColor, Shader.TileMode.CLAMP);
                ovalPaint.setShader(shader);
                canvas.drawPaint(ovalPaint);
            }
            else {
                Shader shader = new RadialGradient(width / 2, height / 2, height, controlColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
                ovalPaint.setShader(shader);
                RectF rect = new RectF(width/ 4, 0, width - width / 4, height);
                canvas.drawOval(rect, ovalPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Fills the timeline band across the full width and draws the divider along its top edge.
     */
    private void drawWidgetBackground(Canvas canvas) {
        canvas.drawRect(0, timeline_rect.top, getWidth(), timeline_rect.bottom, backgroundPaint);

        canvas.drawLine(0f, timeline_rect.top, getWidth(), timeline_rect.top, dividerPaint);
    }

    /**
     * Draws one record between its start and finish offsets, leaving 10% of the height above and
     * below. The paint comes from TimelineBase according to the activity level and sound flag.
     */
    private void drawRecordRect(Interval interval, Canvas canvas) {
        archive_records_rect.set(getOffsetByPosition(interval.getStart()),
                timeline_rect.top + timeline_rect.height() * 0.1f,
                getOffsetByPosition(interval.getFinish()),
                timeline_rect.bottom - timeline_rect.height() * 0.1f);

        Paint paint = getActivityLevelColor(interval.getActivity(), interval.hasSound());
        canvas.drawRect(archive_records_rect, paint);
    }

    /**
     * Drawing is clipped to timeline_rect so records and glows never spill into the label band.
     * Explicit intervals are drawn first, then the Records data, then the loading text if both are
     * empty, then any running edge glows.
     */
    private void drawArchiveRecords(Canvas canvas) {
        canvas.save();
        try {
            clipPath.reset();
            clipPath.addRect(timeline_rect, Path.Direction.CW);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        } catch (Exception e) {
            //ignore
        }


        synchronized (intervalFence) {
            for (int i = 0; i != intervals.size(); ++i) {

                Interval item = intervals.get(i);
                if (insideTimeline(item)) {
                    drawRecordRect(item, canvas);
                }
            }
        }

        synchronized (recordsFence) {
            if (records != null) {
                // The scan step is the number of seconds one pixel covers, at least 1. For
                // example, 86400 seconds across 1080 pixels gives 80.
                final int pixelSize = Math.max(1, (int) (duration / timeline_rect.width()));
                final int right_tl_offset = (int) getPositionByOffset(timeline_rect.right);
                int left_tl_offset = (int) getPositionByOffset(timeline_rect.left);

                // Scans the visible seconds. When a record is found the scan jumps to its finish,
                // otherwise it advances one pixel's worth of seconds, so a record shorter than a
                // pixel may be found in the same step.
                while (left_tl_offset < right_tl_offset) {
                    final Interval item = records.getRecordAtTime(left_tl_offset, pixelSize, right_tl_offset);
                    if (item != null) {
                        left_tl_offset = (int) item.getFinish();
                        drawRecordRect(item, canvas);
                    } else {
                        left_tl_offset += pixelSize;
                    }
                }
            }
        }
        if(records == null && intervals.isEmpty()) {
            canvas.drawText(loading_timeline_text, getWidth() / 2 - loading_timeline_bound.width() / 2,
                    timeline_rect.bottom - (timeline_rect.height() - loading_timeline_bound.height()) / 2f, graduation_text);
        }

        // isRunning is true only while the fade timer exists. The paint alpha, fading from 100 to
        // 0, produces the fade-out.
        if (break_move_begin_timeline_animation.isRunning()) {
            if (break_move_begin_timeline != null)
                canvas.drawBitmap(break_move_begin_timeline, timeline_rect.left, timeline_rect.top, break_timeline_begin_glow);
            else {
                move_break_begin_path.moveTo(timeline_rect.left, timeline_rect.top);
                move_break_begin_path.lineTo(timeline_rect.left, timeline_rect.bottom);
                canvas.drawPath(move_break_begin_path, break_timeline_begin_glow);
            }
        }
        if (break_move_end_timeline_animation.isRunning()) {
            if (break_move_end_timeline != null)
                canvas.drawBitmap(break_move_end_timeline, timeline_rect.right - break_move_begin_timeline.getWidth(), timeline_rect.top, break_timeline_end_glow);
            else {
                move_break_end_path.moveTo(timeline_rect.right, timeline_rect.top);
                move_break_end_path.lineTo(timeline_rect.right, timeline_rect.bottom);
                canvas.drawPath(move_break_end_path, break_timeline_end_glow);
            }
        }

        canvas.restore();
    }

    /**
     * Draws the ticks and labels above timeline_rect for the window, using the spacings of
     * current_sensitivity and widening the label spacing when the labels would not fit.
     */
    private void drawTimeline(Canvas canvas) {
        // Labels are set 10% of the rect top above it, then raised by the text height.
        float graduation_top = timeline_rect.top - timeline_rect.top * 0.1f;

        long duration = end_seconds - begin_seconds;
        int line_segment       = current_sensitivity.line_segment;
        int line_graduation    = current_sensitivity.line_graduation;
        int text_graduation    = current_sensitivity.text_graduation;

        // For example, at H1 the labels come every 900 seconds, which gives 4 labels in 3600
        // seconds. If only 3 fit, the spacing becomes 1800, which gives 2 labels.
        while (duration / text_graduation > max_text_graduation) {
            text_graduation *= 2;
        }

        // From H2 down to M4, labels near the edges are suppressed and fixed hour hints are drawn
        // at both ends instead.
        boolean manage_text_drawing = current_sensitivity.ordinal() >= GradationSensitivity.H2.ordinal();

        float hint_offset_left = 0;
        float hint_offset_right = 0;
        if(manage_text_drawing) {
            hint_offset_left = graduation_bold_text_width;
            hint_offset_right = getWidth() - graduation_bold_text_width;
        }

        String current_bold_text = null;

        // The loop walks second by second until it hits a tick multiple, and then jumps a whole
        // line_segment. Labels can therefore only appear on seconds that are tick multiples, and
        // the cost stays about one step per tick.
        for (long i = begin_seconds; i <= end_seconds; ++i) {
            boolean draw_small_graduation = false;
            float i_offset = getOffsetByPosition(i);
            if (i % text_graduation == 0) {
                if (i % current_sensitivity.text_bold_graduation == 0) {
                    current_bold_text = getHourDurationString(i);
                    // Hour labels are shifted left by a full width at 24:00 so they stay inside
                    // the view, by nothing at 0:00, and elsewhere by half the width minus 3 pixels
                    // to center them on the tick.
                    float offset = i_offset - (i / 3600 == 24 ? graduation_bold_text_width : (i / 3600 != 0 ? graduation_bold_text_width / 2 - 3 : 0));
                    if(!manage_text_drawing || offset > hint_offset_left && offset < hint_offset_right - graduation_bold_text_width) {
                        canvas.drawText(current_bold_text, offset, graduation_top - graduation_bold_text_height, graduation_bold_text);
                    }
                } else {
                    draw_small_graduation = true;
                    float offset = i_offset - graduation_text_width / 2;
                    if(!manage_text_drawing || offset > hint_offset_left && offset < hint_offset_right - graduation_text_width) {
                        canvas.drawText(getMinuteDurationString(i), offset, graduation_top + MINUTES_OFFSET - graduation_bold_text_height, graduation_text);
                    }
                }
            }

            // the loop increment adds the remaining second of each step
            if (i % line_graduation == 0) {
                graduation_paint.setStrokeWidth(Utils.pixelSizeFromDp(1.8f));
                canvas.drawLine(i_offset - graduation_paint.getStrokeWidth() / 2, timeline_rect.top - Utils.pixelSizeFromDp(5), i_offset - graduation_paint.getStrokeWidth() / 2, timeline_rect.top, graduation_paint);
                i += line_segment - 1;
            } else if (i % line_segment == 0) {
                graduation_paint.setStrokeWidth(Utils.pixelSizeFromDp(draw_small_graduation ? 1.0f : 0.5f));
                canvas.drawLine(i_offset - graduation_paint.getStrokeWidth() / 2, timeline_rect.top - Utils.pixelSizeFromDp(draw_small_graduation ? 3 : 1.4f), i_offset - graduation_paint.getStrokeWidth() / 2, timeline_rect.top, graduation_paint);
                i += line_segment - 1;
            }
        }


        // Right-edge hint. When the last bold label drawn has the same hour as end_seconds, or no
        // bold label was drawn at all, it shows the next hour, otherwise the hour of end_seconds.
        // For example, a window of 10:15–10:45 at M30 draws no bold label, so the hints read 10
        // and 11.
        if(manage_text_drawing) {
            final float hint_text_start = graduation_top - graduation_bold_text_height;
            float start_position = timeline_rect.left;
            float finish_position = getWidth() - graduation_bold_text_width;

            canvas.drawText(getHourDurationString(begin_seconds), start_position, hint_text_start, graduation_hint_text);
            if(current_bold_text != null && current_bold_text.equals(getHourDurationString(end_seconds)))
                canvas.drawText(getNextHour(end_seconds), finish_position, hint_text_start, graduation_hint_text);
            else if(current_bold_text == null)
                canvas.drawText(getNextHour(end_seconds), finish_position, hint_text_start, graduation_hint_text);
            else
                canvas.drawText(getHourDurationString(end_seconds), finish_position, hint_text_start, graduation_hint_text);
        }
    }

    /**
     * Paint order: background band, records and glows, ticks and labels, then the cursors on top.
     * In the layout editor only the children are drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (isInEditMode())
            return;

        drawWidgetBackground(canvas);

        drawArchiveRecords(canvas);

        drawTimeline(canvas);

        for (CursorIndicator cursor : cursors)
            cursor.onDrawOver(canvas);
    }

    /**
     * A positive delta moves the window earlier in the day. At either end of the day the window is
     * pinned while its length is kept, and the glow shows only when animation is true. For
     * example, with 100..3700 and a delta of 300, the window becomes 0..3600 and the start glow
     * fades.
     */
    public void moveTimelineBy(long delta, boolean animation) {
        long moveLeft = begin_seconds - delta;
        long moveRight = end_seconds - delta;
        if(moveLeft < 0) {
            if(animation)
                break_move_begin_timeline_animation.start();
            moveRight = end_seconds - begin_seconds;
            moveLeft = 0;
        } else if(moveRight > seconds_in_day) {
            if(animation)
                break_move_end_timeline_animation.start();
            moveLeft = begin_seconds + (seconds_in_day - end_seconds);
            moveRight = seconds_in_day;
        }
        setTimelineRange(moveLeft, moveRight);
    }

    public long getCurrentPosition() {
        return currentProgress;
    }

    /**
     * Turns single-finger gestures into window moves. The Scroller only computes fling end points
     * and tracks whether a fling is active, which blocks taps.
     */
    private class ScrollTimelineDetector extends GestureDetector.SimpleOnGestureListener {
        private Scroller scroller;
        private ScrollTimelineDetector() {
            scroller = new Scroller(MainActivity.context, new DecelerateInterpolator());
        }

        /**
         * A touch-down ends any fling calculation in progress, so a tap right after a fling
         * counts.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        /**
         * Treats the horizontal velocity in pixels per second directly as seconds per second and
         * lets the Scroller find where begin_seconds would stop within the day. The difference is
         * then animated with flingTimeline.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            timeline_move = true;
            scroller.fling((int)begin_seconds, 0, (int)-velocityX, 0, 0, (int) seconds_in_day, 0, 0);
            flingTimeline(begin_seconds - scroller.getFinalX());
            return true;
        }


        /**
         * Converts the finger movement into seconds at the current zoom. For example, with width
         * 1000, duration 3600 and a drag of 100 px to the left, distanceX is 100 and the shift is
         * -360, moving the window 6 minutes later.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            timeline_move = true;
            moveTimelineBy(-(long)(duration * (distanceX / timeline_rect.width())), true);
            return true;
        }

        /**
         * Taps strictly inside the rect, and only when no fling is running, ask the listener to
         * seek to the second under the finger. The view does not move the cursor itself.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(scroller.isFinished() && listener != null) {
                final float absolute_x = e.getX();
                if(absolute_x > timeline_rect.left && absolute_x < timeline_rect.right)
                    listener.onChangePositionRequest(getPositionByOffset(absolute_x));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(scroller.isFinished() && listener != null) {
                final float absolute_x = e.getX();
                if(absolute_x > timeline_rect.left && absolute_x < timeline_rect.right)
                    listener.onChangePositionRequest(getPositionByOffset(absolute_x));
            }
            return true;
        }
    }

    /**
     * Stops the Timer-driven glows and any move or zoom animation so nothing keeps redrawing a
     * detached view, and returns every cursor to the settled state.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (break_move_begin_timeline_animation != null)
            break_move_begin_timeline_animation.stop();
        if (break_move_end_timeline_animation != null)
            break_move_end_timeline_animation.stop();

        for(CursorIndicator cursor: cursors) {
            cursor.onSetSettled();
        }
        if(fading_move_timeline_animation != null)
            fading_move_timeline_animation.stop();
    }

    /**
     * Animates a shift of moveByValue seconds with easing. Each frame applies only the change
     * since the previous frame, tracked in gain, so the total applied equals moveByValue.
     * endAction runs only after a natural finish.
     */
    private class MoveTimelineAnimation implements Animation {
        private ValueAnimator moveAnimator;
        private int  gain = 0;
        private int moveByValue;
        private int duration;
        private Runnable endAction;

        private MoveTimelineAnimationListener listener = null;

        private MoveTimelineAnimation(int moveByValue, int duration) {
            this.moveByValue = moveByValue;
            this.duration = duration;
        }

        private MoveTimelineAnimation doOnEnd(Runnable endAction) {
            this.endAction = endAction;
            return this;
        }

        @Override
        public synchronized void start() {
            if(moveAnimator != null)
                return;
            // A second start while running is ignored.
            moveAnimator = ValueAnimator.ofInt(0, moveByValue).setDuration(duration);
            moveAnimator.setInterpolator(new DecelerateInterpolator(TIMELINE_ANIMATION_INTERPOLATOR_VALUE));
            moveAnimator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                moveTimelineBy(value - gain, true);
                gain = value;
            });

            moveAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    MoveTimelineAnimation.this.stop();
                    if(listener != null) listener.onAnimationComplete(MoveTimelineAnimation.this);
                    if(endAction != null) endAction.run();
                }

                // Animator.cancel also delivers onAnimationEnd. Clearing endAction here keeps a
                // cancelled move from starting the chained zoom.
                @Override
                public void onAnimationCancel(Animator animation) {
                    moveAnimator = null;
                    endAction = null;
                }
            });
            moveAnimator.start();

        }

        /**
         * Cancelling routes through the listener above, so the end action is dropped as well.
         */
        @Override
        public synchronized void stop() {
            if(moveAnimator != null) {
                moveAnimator.cancel();
                moveAnimator = null;
            }
        }

        public void setListener(MoveTimelineAnimationListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Animates the visible duration from start to end seconds. On each frame pivot's current pixel
     * offset is used as the pivot, so that second stays fixed on screen while the span changes.
     */
    private class SmoothZoomTimelineAnimation implements Animation {
        private ValueAnimator zoomAnimator;
        private int start;
        private int end;
        private long pivot;

        SmoothZoomTimelineAnimation(int start, int end, long pivot) {
            this.start = start;
            this.end = end;
            this.pivot = pivot;
        }

        @Override
        public void start() {
            zoomAnimator = ValueAnimator.ofInt(start, end);
            zoomAnimator.setDuration(TIMELINE_ANIMATION_DURATION);
            zoomAnimator.setInterpolator(new DecelerateInterpolator(TIMELINE_ANIMATION_INTERPOLATOR_VALUE));
            zoomAnimator.addUpdateListener(animation -> {
                setTimelineDuration((int)animation.getAnimatedValue(), getOffsetByPosition(pivot));
            });
            zoomAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    zoomAnimator = null;
                }
            });

            zoomAnimator.start();
        }

        @Override
        public synchronized void stop() {
            if(zoomAnimator != null) {
                zoomAnimator.cancel();
                zoomAnimator = null;
            }
        }
    }

    /**
     * Runs the move first and starts the zoom only when the move ends on its own. Stopping cancels
     * both.
     */
    private class MoveAndZoomAnimation implements Animation {
        private MoveTimelineAnimation moveAnimation;
        private SmoothZoomTimelineAnimation zoomAnimation;

        MoveAndZoomAnimation(int moveBy, int duration, int startScale, int targetScale, long pivot) {
            moveAnimation = new MoveTimelineAnimation(moveBy, duration);
            zoomAnimation = new SmoothZoomTimelineAnimation(startScale, targetScale, pivot);
        }

        @Override
        public synchronized void start() {
            moveAnimation.doOnEnd(zoomAnimation::start).start();
        }

        @Override
        public synchronized void stop() {
            moveAnimation.stop();
            zoomAnimation.stop();
        }
    }

    /**
     * Pinch zoom. A scale factor above 1, fingers spreading, shortens the duration, and the
     * gesture focus is the pivot.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Sign of the last span change. A frame is applied only when the new change has the same
         * sign, so single frames where the direction flips are skipped.
         */
        float span_delta = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            span_delta = detector.getCurrentSpan() - detector.getPreviousSpan();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            timeline_zoom = true;

            float new_span_delta = detector.getCurrentSpan() - detector.getPreviousSpan();

            if (span_delta > 0 && new_span_delta > 0 ||
                    span_delta < 0 && new_span_delta < 0) {
                scaleTimeline(detector.getScaleFactor(), detector.getFocusX());
            }

            span_delta = new_span_delta;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Fades a Paint's alpha from start_alpha_value to finish_alpha_value on a java.util.Timer
     * thread, ticking every interpolation_chunk ms. With 100, 0 and 500 that is ten steps of 0.1.
     * It counts as running while the timer exists, and the redraw is requested from the timer
     * thread.
     */
    private class PaintAlphaAnimation {
        private Paint   animation_paint = null;
        private float   progress        = 0;
        private float   direction       = 1;
        private Timer   animation_timer = null;
        private int     start_alpha_value = 0;
        private int     finish_alpha_value = 0;

        private int     duration = 0;

        private int interpolation_chunk = 0;

        private PaintAlphaAnimationListener listener = null;

        PaintAlphaAnimation(Paint _animation_paint, int _start_alpha_value, int _finish_alpha_value, int _duration) {
            animation_paint         = _animation_paint;
            start_alpha_value       = _start_alpha_value;
            finish_alpha_value      = _finish_alpha_value;
            duration                = _duration;
            interpolation_chunk     = 50;
        }

        /**
         * Repeating variant. Progress bounces between 0 and 1, reversing direction at each end,
         * and keeps posting redraws until stop is called.
         */
        public synchronized void flash() {
            stop();

            animation_timer = new Timer(PaintAlphaAnimation.this.getClass().getName());
            animation_timer.schedule(new TimerTask() {
                                         @Override
                                         public void run() {
                                             progress += (float)interpolation_chunk / duration * direction;

                                             if(progress >= 1)
                                                 direction = -1;
                                             if(progress <= 0)
                                                 direction = 1;

                                             progress = Math.max(0, Math.min(progress, 1));

                                             int alpha = start_alpha_value + (int)((finish_alpha_value - start_alpha_value) * progress);
                                             animation_paint.setAlpha(alpha);
                                             TimelineView.this.postInvalidate();
                                         }
                                     }, 0, interpolation_chunk
            );
        }

        /**
         * One-shot fade that restarts from progress 0. The redraw and the completion check run on
         * the UI thread. The cast requires MainActivity.context to be an Activity.
         */
        public synchronized void start() {
            stop();

            animation_timer = new Timer(PaintAlphaAnimation.this.getClass().getName());
            animation_timer.schedule(new TimerTask() {
                                         @Override
                                         public void run() {
                                             progress += (float)interpolation_chunk / duration;

                                             progress = Math.min(progress, 1);

                                             int alpha = start_alpha_value + (int)((finish_alpha_value - start_alpha_value) * progress);
                                             animation_paint.setAlpha(alpha);
                                             // Ticks can keep being queued between reaching 1 and
                                             // the UI-thread stop, and each one holds progress at
                                             // 1.
                                             final Activity activity = (Activity)MainActivity.context;
                                             activity.runOnUiThread(new Runnable(){
                                                 public void run() {
                                                     invalidate();
                                                     if(progress >= 1){
                                                         PaintAlphaAnimation.this.stop();
                                                         if(listener != null)
                                                             listener.onAnimationComplete(PaintAlphaAnimation.this);
                                                     }
                                                 }
                                             });
                                         }
                                     }, 0, interpolation_chunk
            );
        }

        /**
         * Resets progress and leaves the paint at the final alpha, which is 0 for both glows, so
         * the glow is invisible once stopped.
         */
        public synchronized void stop() {
            progress = 0;
            if(animation_timer != null) {
                animation_timer.cancel();
                animation_timer.purge();
                animation_timer = null;
            }
            animation_paint.setAlpha(finish_alpha_value);
        }

        public synchronized boolean isRunning(){
            return animation_timer != null;
        }

        public void setListener(PaintAlphaAnimationListener _listener){
            this.listener = _listener;
        }
    }

    private interface PaintAlphaAnimationListener{
        void onAnimationComplete(PaintAlphaAnimation animation);
    }

    private interface MoveTimelineAnimationListener{
        void onAnimationComplete(MoveTimelineAnimation animation);
    }
    
    /**
     * Always reports it can scroll horizontally, so a scrolling parent leaves horizontal drags to
     * this view.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    /**
     * Overlay drawn over the timeline after everything else. The settled and indeterminate
     * callbacks mirror the flag passed to setProgress.
     */
    public interface CursorIndicator {
        void onDrawOver(Canvas canvas);
        void onSetSettled();
        void onSetIdenterminate();
    }

    /**
     * Receives the second tapped by the user. Moving the cursor is left to the listener.
     */
    public interface OnChangePositionListener {
        void onChangePositionRequest(long position);
    }

    /**
     * onRangeChanged receives the requested window before clamping. onTimelineRectChanged receives
     * the live rect object.
     */
    public interface OnTimelineChangeListener {
        void onTimelineRectChanged(RectF rect);
        void onRangeChanged(long beginSeconds, long endSeconds);
    }

    /**
     * Zoom presets from the widest to the narrowest span. Each one gives the visible span, the
     * minor tick spacing, the major tick spacing, the label spacing and the bold hour-label
     * spacing, all in seconds. Declaration order is the zoom order used by the step helpers.
     */
    public enum GradationSensitivity {
        H24(86400, 3600, 3600, 3600, 3600),
        H16(57600, 1800, 3600, 3600, 3600),
        H12(43200, 900, 3600, 1800, 3600),
        H8(28800, 900, 3600, 1800, 3600),
        H4(14400, 300, 3600, 1800, 3600),
        H2(7200, 300, 3600, 1800, 3600),
        H1(3600, 300, 3600, 900, 3600),
        M30(1800 /*30M*/, 60, 3600, 300, 3600),
        M15(900 /*15M*/, 30, 3600, 60, 3600),
        M9(540 /*9M*/, 5, 3600, 60, 3600),
        M4(240 /*4M*/, 5, 3600 , 60, 3600);

        public int value;
        public int line_segment;
        public int line_graduation;
        public int text_graduation;
        public int text_bold_graduation;

        GradationSensitivity(int value, int line_segment, int line_graduation, int text_graduation, int text_bold_graduation) {
            this.value = value;
            this.line_segment = line_segment;
            this.line_graduation = line_graduation;
            this.text_graduation = text_graduation;
            this.text_bold_graduation = text_bold_graduation;
        }

        /**
         * Next preset in declaration order, which means zooming in, clamped at M4.
         */
        public static GradationSensitivity getNextSensitivity(GradationSensitivity cameraCurrentSens) {
            return values()[Math.min(cameraCurrentSens.ordinal() + 1, values().length - 1)];
        }

        /**
         * Previous preset in declaration order, which means zooming out, clamped at H24.
         */
        public static GradationSensitivity getPreviousSensitivity(GradationSensitivity cameraCurrentSens) {
            return values()[Math.max(0, cameraCurrentSens.ordinal() - 1)];
        }

        /**
         * Returns the first finer preset whose value is at or below the duration, among pairs of
         * neighbors that bracket it. For example, 50000 lies between H16 (57600) and H12 (43200),
         * so H12 is returned. A duration below 240 runs past the loop and returns M4.
         */
        public static GradationSensitivity getSensitivityForValue(long timelineDuration) {
            GradationSensitivity[] enums = values();
            GradationSensitivity test = enums[0];
            for(int i = 1; i < enums.length; i++) {
                if(timelineDuration <= test.value && timelineDuration >= enums[i].value) {
                    return enums[i];
                }
                test = enums[i];
            }
            return test;
        }
    };
}
