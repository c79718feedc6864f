/*
 * Turns joystick, zoom, iris and focus input into PTZ camera commands, with each axis able to fade
 * back to zero on its own after release. Each axis is a FadingSpeed that clamps its value to
 * ±max_speed and, once fading() is called, steps toward zero on a java.util.Timer thread. Every
 * change goes through FadingSpeedHandler. It sends a command to PtzControl only when the integer
 * speed actually moves. It also posts listener callbacks to the main looper, so views can be
 * updated from timer ticks.
 */
package dssl.client.widgets;

import android.os.Handler;
import android.os.Looper;

import dssl.client.video.PtzControl;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PtzFadingJoystick {

    public interface PtzZoomListener {
        public void onSpeedChanged(float speed);

        public void onZoom(int speed);
    }

    public interface PtzTurnListener {
        public void onSpeedChanged(float speed_x, float speed_y);

        public void onTurn(int speed_x, int speed_y);
    }

    /**
     * Central dispatcher shared by all five axes, which it tells apart by identity. It may run on
     * the caller's thread or on a fading timer thread.
     */
    private class FadingSpeedHandler {
        public void speed_changed(FadingSpeed s) {
            // Zoom compares rounded values through isChanged, while the other axes truncate with
            // an int cast. So a zoom of 0.6 already counts as 1, but an iris of 0.6 stays 0.
            if (s == ptz_zoom_speed) {
                // stop_fading clears started before the last fading tick reaches here, so that
                // final tick posts no onSpeedChanged.
                if (zoom_listener != null && ptz_zoom_speed.isStarted()) {
                    // The Runnable reads ptz_zoom_speed.speed only when it runs on the main
                    // thread, so it reports the latest value rather than the one at posting time.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            zoom_listener.onSpeedChanged(ptz_zoom_speed.speed);
                        }
                    });
                }

                if (ptz_zoom_speed.isChanged()) {
                    ptz_control.zoom(ptz_zoom_speed.getRoundSpeed());

                    if (zoom_listener != null) {
                        // NotifyZoomListener captures the rounded speed now, unlike the inline
                        // Runnables here, which read the fields later.
                        handler.post(new NotifyZoomListener(ptz_zoom_speed.getRoundSpeed()));
                    }
                }
            } else if (s == ptz_iris_speed) {
                if ((int) ptz_iris_speed.previous != (int) ptz_iris_speed.speed) {
                    ptz_control.iris((int) ptz_iris_speed.speed);
                }
            } else if (s == ptz_focus_speed) {
                if ((int) ptz_focus_speed.previous != (int) ptz_focus_speed.speed) {
                    ptz_control.focus((int) ptz_focus_speed.speed);
                }
            } else if (s == ptz_turn_x_speed || s == ptz_turn_y_speed) {
                // Both turn axes are checked together and sent as one turn command, so a change on
                // either axis resends the pair.
                if ((int) ptz_turn_x_speed.previous != (int) ptz_turn_x_speed.speed
                        || (int) ptz_turn_y_speed.previous != (int) ptz_turn_y_speed.speed
                        ) {
                    ptz_control.turn((int) ptz_turn_x_speed.speed,
                            (int) ptz_turn_y_speed.speed);

                    if (turn_listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                turn_listener.onTurn((int) ptz_turn_x_speed.speed, (int) ptz_turn_y_speed.speed);
                            }
                        });
                    }
                }

                // Posted on every turn update, even when no command was sent, so a listener can
                // track fractional speeds.
                if (turn_listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            turn_listener.onSpeedChanged(ptz_turn_x_speed.speed, ptz_turn_y_speed.speed);
                        }
                    });
                }
            }
        }

        /**
         * An exception in a fading tick lands here and halts the camera; the failing axis has
         * already reset its speeds to zero.
         */
        public void change_error(FadingSpeed s) {
            ptz_control.stop();
        }
    }

    private PtzControl ptz_control = null;

    private PtzTurnListener turn_listener;
    private PtzZoomListener zoom_listener;

    /**
     * Speed for one axis, with clamping and timed decay. previous holds the value before the last
     * change, so the handler can detect integer steps. started is set by set_speed and cleared
     * when fading finishes.
     */
    public class FadingSpeed {
        private Timer speed_fading_timer = null;
        private float max_speed;
        private float fade_on_timeout;
        private int fading_timeout;


        public float previous = 0;
        public float speed = 0;
        public float start_at = 0;
        private boolean fading = false;
        private boolean started = false;

        FadingSpeed(float _max_speed, float fade_on_timeout, int fading_timeout) {
            max_speed = _max_speed;
            this.fade_on_timeout = fade_on_timeout;
            this.fading_timeout = fading_timeout;
        }

        /**
         * A timer that is already running is kept. The task first runs immediately, then every
         * fading_timeout ms on the timer's own thread.
         */
        private void start_fading() {
            if (speed_fading_timer != null) return;

            speed_fading_timer = new Timer();
            if (speed_fading_timer != null) {
                TimerTask speed_fading_timer_task = new TimerTask() {
                    @Override
                    public void run() {
                        speed_fading_timeout();
                    }
                };
                speed_fading_timer.schedule(speed_fading_timer_task, 0, fading_timeout);
            }
        }

        /**
         * Also clears started, so the zoom listener's onSpeedChanged stays suppressed until
         * set_speed is called again.
         */
        private void stop_fading() {
            if (null == speed_fading_timer) return;

            speed_fading_timer.cancel();
            speed_fading_timer.purge();
            speed_fading_timer = null;

            fading = false;
            started = false;
        }

        /**
         * Worked example for a turn axis with step 0.4: speed 1.0 becomes 0.6, which is above 1.25
         * × 0.4 = 0.5, so the timer keeps going. On the next tick the speed becomes 0.2, which is
         * within one step, so it snaps to 0 and the timer stops.
         */
        private void speed_fading_timeout() {
            try {
                if (!fading) return;

                previous = speed;

                if (speed > 0)
                    speed -= fade_on_timeout;
                else if (speed < 0)
                    speed += fade_on_timeout;

                // Without this snap, a value that does not land exactly on zero would flip sign
                // and step back on each tick.
                if (Math.abs(speed) <= fade_on_timeout)
                    speed = 0;

                // Since fading was checked above, this keeps the timer only while |speed| exceeds
                // 1.25 steps. A remainder such as 0.5, reached from 0.9 with step 0.4, stays in
                // speed after stopping, and the turn axis truncates it to 0.
                if (!fading || speed < -1.25f * fade_on_timeout || speed > 1.25f * fade_on_timeout) {
                    start_fading();
                } else {
                    stop_fading();
                }

                // Runs after stop_fading, so the handler sees the final value with started already
                // false.
                speed_handler.speed_changed(this);

            } catch (Exception e) {
                Timber.e(e);

                // Later ticks return early because fading is now false.
                fading = false;
                speed = 0;
                previous = 0;

                speed_handler.change_error(this);
            }
        }

        /**
         * Clamping happens before the comparison, so a request beyond ±max_speed while already at
         * the limit produces no handler call.
         */
        public void set_speed(float _speed) {
            started = true;
            previous = speed;
            speed = _speed;

            check_speed_range();

            // The clamped speed is compared against the previous float, so any change counts as
            // different.
            if (speed != previous) {
                speed_handler.speed_changed(this);
            }
        }

        /**
         * Sends a camera stop, then cancels any fade. The outer stop() calls this for zoom and
         * both turn axes.
         */
        public void stop() {
            ptz_control.stop();
            stop_fading();
        }

        /**
         * start_at records the speed at release. The first decay step runs right away because the
         * timer has no initial delay.
         */
        public void fading() {
            fading = true;
            start_fading();
            start_at = speed;
        }

        /**
         * With max_speed 10 the allowed range is [-10, 10].
         */
        public void check_speed_range() {
            if (speed > max_speed) speed = max_speed;
            if (speed < -1 * max_speed) speed = -1 * max_speed;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isChanged() {
            return Math.round(previous) != Math.round(speed);
        }

        public int getRoundSpeed() {
            return Math.round(speed);
        }
    }

    private Handler handler = null;

    private FadingSpeed ptz_zoom_speed = null;
    private FadingSpeed ptz_iris_speed = null;
    private FadingSpeed ptz_focus_speed = null;
    private FadingSpeed ptz_turn_x_speed = null;
    private FadingSpeed ptz_turn_y_speed = null;

    private FadingSpeedHandler speed_handler = new FadingSpeedHandler();

    /**
     * All axes share a maximum of 10. Zoom, iris and focus lose 0.2 every 40 ms, which takes about
     * two seconds from full speed. The turn axes lose 0.4 every 20 ms, which takes about half a
     * second.
     */
    public PtzFadingJoystick(PtzControl ptz) {
        ptz_control = ptz;

        ptz_zoom_speed = new FadingSpeed(10, 0.2f, 40);
        ptz_turn_x_speed = new FadingSpeed(10, 0.4f, 20);
        ptz_turn_y_speed = new FadingSpeed(10, 0.4f, 20);
        ptz_iris_speed = new FadingSpeed(10, 0.2f, 40);
        ptz_focus_speed = new FadingSpeed(10, 0.2f, 40);

        // Callbacks are posted through this handler, so listeners run on the main thread whichever
        // thread produced the change.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts decay on all five axes; PtzJoystickView calls this when the finger is lifted.
     */
    public void fading() {
        ptz_zoom_speed.fading();
        ptz_iris_speed.fading();
        ptz_focus_speed.fading();
        ptz_turn_x_speed.fading();
        ptz_turn_y_speed.fading();
    }

    public void stop() {
        ptz_zoom_speed.stop();
        ptz_turn_x_speed.stop();
        ptz_turn_y_speed.stop();
    }

    public void turn(float x_speed, float y_speed) {
        ptz_turn_x_speed.set_speed(x_speed);
        ptz_turn_y_speed.set_speed(y_speed);
    }

    /**
     * Steps by one unit; the clamp in set_speed stops it at ±10.
     */
    public void zoom_plus() {
        ptz_zoom_speed.set_speed(ptz_zoom_speed.speed + 1);
    }

    public void zoom_minus() {
        ptz_zoom_speed.set_speed(ptz_zoom_speed.speed - 1);
    }

    public void zoom(float zoom_speed) {
        ptz_zoom_speed.set_speed(zoom_speed);
    }

    public void iris(float iris_speed) {
        ptz_iris_speed.set_speed(iris_speed);
    }

    public void focus(float focus_speed) {
        ptz_focus_speed.set_speed(focus_speed);
    }

    public void setTurnListener(PtzTurnListener listener) {
        turn_listener = listener;
    }

    public void setZoomListener(PtzZoomListener listener) {
        zoom_listener = listener;
    }

    private class NotifyZoomListener implements Runnable {
        private int zoom = 0;

        public NotifyZoomListener(int _zoom) {
            zoom = _zoom;
        }

        @Override
        public void run() {
            zoom_listener.onZoom(zoom);
        }
    }
}
