/*
 * Draws a compact one-day timeline as a rounded bar that maps a visible window of seconds (inside
 * 0..86400) onto the view width. The bar is filled with archive intervals or records and crossed
 * by a cursor line. setTimelineRange, moveTimeline and scrollEnsureVisible move the window, and
 * setCursorAt moves the cursor. posToTime and timeToPos convert between pixels and seconds using
 * timeline_rect, which is set only in onSizeChanged, so they need a size pass first. onDraw paints
 * background, records and then cursor, and each step reads the shared begin_seconds, end_seconds
 * and duration fields.
 */
package dssl.client.widgets.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;

import java.util.ArrayList;

public class TimelineMini extends TimelineBase {

    private final long seconds_in_day = 60 * 60 * 24;
    private long minimal_timeline_seconds = 60;
    private long begin_seconds = 0;
    private long end_seconds = seconds_in_day;
    /**
     * Starts outside the clamped range 0..86400, so the first setCursorAt always counts as a
     * change and triggers a redraw.
     */
    private long cursor_position = -end_seconds;
    /**
     * Width of the visible window in seconds; setTimelineRange recomputes it whenever the window
     * changes, and timeToPos divides by it.
     */
    private long duration = end_seconds - begin_seconds;

    private Paint graduation_paint    = new Paint();
    private Paint gr_background_paint = new Paint();
    private Paint sStrokePaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursor_simple_paint = null;
    private Paint cursor_glow_paint   = null;

    private Paint graduation_text   = new Paint();
    private Paint break_timeline_begin_glow = null;
    private Paint break_timeline_end_glow = null;

    private Path cursor_path = new Path();
    private Path cursor_path_glow = new Path();
    private Path clipPath = new Path();

    private RectF timeline_rect = null;
    private RectF archive_records_rect = new RectF();

    public ArrayList<Interval> intervals = null;
    private Records records = null;

    public TimelineMini(Context context) {
        this(context, null);
    }

    public TimelineMini(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineMini(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStyles(attrs);
        // Runs after loadStyles has assigned the inherited colour fields.
        initActivityLevelColors();
    }

    private void loadStyles(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimelineMini);

        int mTimelinePrim = a.getColor(R.styleable.TimelineMini_miniPrimaryColor, Color.BLACK);
        timelineColor        = a.getColor(R.styleable.TimelineMini_miniTimelineColor, Color.RED);
        unknownTimelineColor = a.getColor(R.styleable.TimelineMini_miniUnknownColor, Color.BLUE);
        soundTimelineColor   = a.getColor(R.styleable.TimelineMini_miniSoundColor, Color.YELLOW);

        int mTimelineBg = a.getColor(R.styleable.TimelineMini_miniBackgroundColor, Color.DKGRAY);
        a.recycle();

        cursor_simple_paint = new Paint();
        cursor_simple_paint.setAntiAlias(true);
        cursor_simple_paint.setDither(true);
        cursor_simple_paint.setColor(Color.argb(0xf8, 0xFF, 0xFF, 0xFF));
        cursor_simple_paint.setStrokeWidth(1);
        cursor_simple_paint.setStyle(Paint.Style.STROKE);
        cursor_simple_paint.setStrokeJoin(Paint.Join.ROUND);
        cursor_simple_paint.setStrokeCap(Paint.Cap.ROUND);

        cursor_glow_paint = new Paint();
        // set copies every attribute of the simple cursor paint, so only colour, width and blur
        // differ here.
        cursor_glow_paint.set(cursor_simple_paint);
        cursor_glow_paint.setColor(Color.argb(0xA0, 0xFF, 0xFF, 0xFF));
        cursor_glow_paint.setStrokeWidth(6);
        cursor_glow_paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

        break_timeline_begin_glow = new Paint();
        break_timeline_begin_glow.set(cursor_simple_paint);
        break_timeline_begin_glow.setColor(Color.argb(0, 0xCC, 0xCC, 0xCC));
        break_timeline_begin_glow.setStrokeWidth(30);
        break_timeline_begin_glow.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));

        break_timeline_end_glow = new Paint();
        break_timeline_end_glow.set(cursor_simple_paint);
        break_timeline_end_glow.setColor(Color.argb(0, 0xCC, 0xCC, 0xCC));
        break_timeline_end_glow.setStrokeWidth(30);
        break_timeline_end_glow.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));

        graduation_paint.setColor(Color.LTGRAY);
        graduation_text.setColor(Color.LTGRAY);
        graduation_text.setTextSize(10);

        sStrokePaint.setStrokeWidth(1);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(mTimelineBg);

        // BlurMaskFilter is not rendered by hardware acceleration, so the view switches to a
        // software layer where layer types exist (API 11 and later).
        if (MainActivity.currentAPI >= 11) {
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        gr_background_paint.setColor(mTimelinePrim);
    }

    /**
     * Clamps end to 60..86400 and begin to 0..86340 independently, then redraws. Example: (-10,
     * 30) gives begin 0, end 60, duration 60.
     */
    public void setTimelineRange(long begin_sec, long end_sec) {
        end_seconds   = Math.min(seconds_in_day, Math.max(minimal_timeline_seconds, end_sec));
        begin_seconds = Math.max(0, Math.min(seconds_in_day - minimal_timeline_seconds, begin_sec));
        duration = end_seconds - begin_seconds;
        invalidate();
    }

    private long posToTime(float pos) {
        // Fraction of the bar width left of pos. With left 40, width 920 and pos 500 this is 0.5,
        // which maps to 43200 seconds for a full-day window; the result is clamped to the day.
        float p = (pos - timeline_rect.left) / timeline_rect.width();
        return Math.min(Math.max(begin_seconds + (long) (p * duration), 0), seconds_in_day);
    }

    private float timeToPos(long timestamp_sec) {
        // Inverse of posToTime with no clamping, so times outside the window give x positions
        // outside timeline_rect.
        long x = timestamp_sec - begin_seconds;
        return timeline_rect.left + ((float) x / (float) duration * timeline_rect.width());
    }

    public void setRecords(Records records) {
        // The previous records object is locked while the reference is replaced, so the swap waits
        // for a records draw pass that holds that monitor.
        if (this.records != null) {
            synchronized (this.records) {
                this.records = records;
            }
        } else {
            this.records = records;
        }
        invalidate();
    }

    public void setIntervals(ArrayList<Interval> intervals) {
        // Same swap pattern as setRecords, locking the previous list if there is one. While
        // intervals is non-null, drawing uses it and ignores records.
        if (this.intervals != null) {
            synchronized (this.intervals) {
                this.intervals = intervals;
            }
        } else {
            this.intervals = intervals;
        }
        invalidate();
    }

    public void setCursorAt(long cursor_position_secs) {
        long opos = cursor_position;
        // Clamped to 0..86400; a redraw is requested only when the stored value really changes.
        cursor_position = Math.max(Math.min(cursor_position_secs, seconds_in_day), 0);
        if (cursor_position != opos) {
            invalidate();
        }
    }

    /**
     * Each branch leaves the cursor 20% of the window width from the left edge, subject to
     * clamping at the day edges; a cursor between 20% and 80% leaves the window untouched.
     * Example: begin 0 and duration 3600 give offs 720 and max_right 2880; cursor 3000 yields diff
     * -2280, so the window becomes 2280..5880 and the cursor sits 720 seconds in.
     */
    public void scrollEnsureVisible() {
        long max_left = begin_seconds;
        long offs = (long) (duration * 0.2f);
        long max_right = begin_seconds + (long) (duration * 0.8f);
        if (cursor_position > max_right) {
            long diff = begin_seconds + offs - cursor_position;
            moveTimeline(diff);
        } else {
            long left = begin_seconds + offs;
            if (cursor_position < max_left) {
                // Cursor before the window: shifting earlier by the gap plus offs gives begin =
                // cursor - offs.
                long diff = max_left - cursor_position;
                moveTimeline(diff + offs);
            } else if (cursor_position < left) {
                // Negative here; its absolute value shifts the window earlier so begin again
                // becomes cursor - offs.
                long diff = cursor_position - left;
                moveTimeline(Math.abs(diff));
            }
        }
    }

    private boolean insideTimeline(Interval inter) {
        // Visible bounds in seconds, read back from the rect edges.
        int left  = (int) posToTime(timeline_rect.left);
        int right = (int) posToTime(timeline_rect.right);
        // Overlap test: the start lies inside the window, the finish lies inside it, or the
        // interval spans both edges.
        return (inter.getStart() >= left && inter.getStart() < right) || // in
               (inter.getFinish() >= left && inter.getFinish() <= right) || // in
               (inter.getStart() < left && inter.getFinish() > right); // over
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bar inset 4% on each side, 10% from the top and 30% from the bottom; a 1000x100 view
        // gives (40,10,960,70).
        timeline_rect = new RectF(w * 0.04f, h * 0.1f, w - (w * 0.04f), h - (h * 0.3f));

        Rect result = new Rect();
        graduation_text.getTextBounds("00:00:00", 0, "00:00:00".length(), result);
    }

    private void drawArchiveRecords(Canvas canvas) {
        canvas.save();
        // Clipping to the rounded bar keeps bars inside its corners; if clipPath throws, bars are
        // drawn unclipped. The save is balanced by the restore at the end.
        try {
            clipPath.reset();
            clipPath.addRoundRect(timeline_rect, 6, 6, Path.Direction.CW);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        } catch (Exception e) {
            // clip is not supported
        }

        if (intervals != null) {
            for (int i = 0; i != intervals.size(); ++i) {
                Interval inter = intervals.get(i);
                if (!insideTimeline(inter)) {
                    continue;
                }
                archive_records_rect.set(timeToPos(inter.getStart()), timeline_rect.top,
                                         timeToPos(inter.getFinish()), timeline_rect.bottom);
                // Intervals fill the full bar height, with the paint chosen from activity level
                // and sound flag.
                canvas.drawRect(archive_records_rect, getActivityLevelColor(inter.getActivity(), inter.hasSound()));
            }
        } else if (records != null) {
            synchronized (records) {
                int timerange = (int) duration;
                // Seconds per pixel, at least 1: a full day on a 920 pixel bar gives 93, so empty
                // stretches are probed about once per pixel.
                int step = Math.max(1, (int) (timerange / timeline_rect.width()));
                int finish = (int) posToTime(timeline_rect.right);
                int index = (int) posToTime(timeline_rect.left);
                while (index < finish) {
                    Interval inter = records.getRecordAtTime(index, step, finish);
                    if (inter != null) {
                        // A found record lets the scan jump to its finish; otherwise the index
                        // advances by one pixel's worth of seconds.
                        index = (int) inter.getFinish();
                        // Records are inset 20% of the bar height at top and bottom, so they look
                        // thinner than intervals.
                        archive_records_rect.set(timeToPos(inter.getStart()), timeline_rect.top + timeline_rect.height()* 0.2f,
                                                 timeToPos(inter.getFinish()), timeline_rect.bottom - timeline_rect.height()* 0.2f);
                        canvas.drawRect(archive_records_rect, getActivityLevelColor(inter.getActivity(), inter.hasSound()));
                    } else {
                        index += step;
                    }
                }
            }
        }
        canvas.restore();
    }

    private void drawCursor(Canvas canvas) {
        final float glow_offs = 4;
        float pos = timeToPos(cursor_position);
        // Drawn only when the cursor falls within the bar horizontally.
        if (!(pos < timeline_rect.left) && !(pos > timeline_rect.right)) {
            float top = getHeight() * 0.1f + 0;
            // The line runs from 10% of view height to 4 pixels past 90%, so it extends beyond the
            // bar, which ends at 70%.
            float bottom = getHeight() - top + glow_offs;
            cursor_path.reset();
            cursor_path.moveTo(pos, top);
            cursor_path.lineTo(pos, bottom);
            canvas.drawPath(cursor_path, cursor_simple_paint);
            cursor_path_glow.reset();
            // The glow is shortened by 18 px at the top and 16 px at the bottom, then painted with
            // the wider blurred paint over the thin line.
            cursor_path_glow.moveTo(pos, top + 18);
            cursor_path_glow.lineTo(pos, bottom - 16);
            canvas.drawPath(cursor_path_glow, cursor_glow_paint);
        }
    }

    private void drawWidgetBackground(Canvas canvas) {
        // Fill first, then a 1 px outline in the background colour, with the same 6 px corner
        // radius as the records clip.
        canvas.drawRoundRect(timeline_rect, 6, 6, gr_background_paint);
        canvas.drawRoundRect(timeline_rect, 6, 6, sStrokePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWidgetBackground(canvas);
        drawArchiveRecords(canvas);
        drawCursor(canvas);
        // The base class draws last, on top of this widget's own layers.
        super.onDraw(canvas);
    }

    /**
     * A positive diff moves the window earlier and a negative one later. At a day edge the window
     * is pinned there and keeps its width: begin 1000, end 4600 and diff 2000 give begin 0, end
     * 3600.
     */
    private void moveTimeline(long diff) {
        long new_begin = begin_seconds - diff;
        long new_end = end_seconds - diff;
        if (new_begin < 0) {
            new_begin = 0;
            new_end = end_seconds - begin_seconds;
        } else if (new_end > seconds_in_day) {
            new_end = seconds_in_day;
            new_begin = begin_seconds + seconds_in_day - end_seconds;
        }
        setTimelineRange(new_begin, new_end);
    }

    public long getCurrentPosition() {
        // Cursor time in seconds of the day, as last clamped by setCursorAt, or -86400 if it was
        // never set.
        return cursor_position;
    }
}
