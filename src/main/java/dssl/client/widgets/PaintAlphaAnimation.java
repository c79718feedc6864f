/*
 * Animates the alpha of a Paint on a java.util.Timer thread, ticking every interpolation_chunk
 * (20) ms. start runs once from the start alpha to the finish alpha, then stops and reports
 * completion; flash bounces between the two until stop is called. Each tick sets the paint's alpha
 * on the timer thread and posts onChangeAlpha to the UI thread through MainActivity.context, which
 * must be an Activity. Both runs call stop first, so an instance has only one timer at a time.
 */
package dssl.client.widgets;

import android.app.Activity;
import android.graphics.Paint;

import dssl.client.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PaintAlphaAnimation {

    public interface PaintAlphaAnimationListener
    {
        void onChangeAlpha(PaintAlphaAnimation animation);
        void onAnimationComplete(PaintAlphaAnimation animation);
    }

    private Paint     animation_paint = null;
    private int       start_alpha_value;
    private int       finish_alpha_value;
    private int       duration;
    private float     progress = 0;
    private float     direction = 1;
    private int       interpolation_chunk;
    private Timer     animation_timer = null;

    private PaintAlphaAnimationListener listener = null;

    PaintAlphaAnimation(Paint paint, int start_alpha, int finish_alpha, int time_micro_seconds)
    {
        animation_paint = paint;
        start_alpha_value = start_alpha;
        finish_alpha_value = finish_alpha;
        duration = time_micro_seconds;
        // Each tick advances progress by interpolation_chunk / duration. With duration 400 that is
        // 0.05 per tick, reaching 1 after 20 ticks, about 400 ms.
        interpolation_chunk = 20;
    }

    public void flash()
    {
        stop();
        animation_timer = new Timer(this.getClass().getName());
        animation_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progress+=(float)interpolation_chunk/(float)duration*direction;

                // Direction flips at either end and the value is clamped, so progress bounces
                // between 0 and 1.
                if (progress >= 1)
                    direction = -1;
                if (progress <= 0)
                    direction = 1;

                progress = Math.max(0, Math.min(progress, 1));

                // Linear mix of the two alphas: start 0, finish 255 and progress 0.5 give 127,
                // because the cast drops the fraction.
                int alpha = start_alpha_value + (int) ((finish_alpha_value - start_alpha_value) * progress);

                animation_paint.setAlpha(alpha);

                Activity activity = (Activity)MainActivity.context;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener!=null)
                            listener.onChangeAlpha(PaintAlphaAnimation.this);
                    }
                });
            }
        }, 0, interpolation_chunk);
    }

    public void start()
    {
        stop();
        animation_timer = new Timer(this.getClass().getName());
        animation_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progress+=(float)interpolation_chunk/(float)duration;

                progress = Math.min(progress, 1);

                int alpha = start_alpha_value + (int) ((finish_alpha_value - start_alpha_value) * progress);

                animation_paint.setAlpha(alpha);

                Activity activity = (Activity)MainActivity.context;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener!=null)
                            listener.onChangeAlpha(PaintAlphaAnimation.this);
                        // Completion is checked on the UI thread. There, stop cancels the timer
                        // and sets the paint to the finish alpha before the listener is told.
                        if (progress>=1) {
                            stop();
                            if (listener!=null)
                                listener.onAnimationComplete(PaintAlphaAnimation.this);
                        }
                    }
                });
            }
        }, 0, interpolation_chunk);
    }

    public void stop()
    {
        // Resetting progress makes the next start or flash begin again from the start alpha.
        progress = 0;
        if (animation_timer != null)
        {
            animation_timer.cancel();
            animation_timer.purge();
            animation_timer = null;
        }
        // The paint is left at the finish alpha whether the animation was stopped early or ran to
        // completion.
        animation_paint.setAlpha(finish_alpha_value);
    }

    public boolean isRunning()
    {
        return animation_timer != null;
    }

    public void setListener(PaintAlphaAnimationListener listener)
    {
        this.listener = listener;
    }
}
