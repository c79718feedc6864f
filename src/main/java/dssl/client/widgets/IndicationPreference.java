/*
 * Shows a server's connection state inside a preference row as a title, a summary and a
 * ProgressBar indicator. onBindView inflates the indicator into the row once and keeps a reference
 * in mIndicator, and every public indicate method returns early until that has happened.
 * indicateRegistratorConnectionTitle is the main entry point. It picks the title and fills the
 * summary, either directly or through indicateRegistratorConnectionSummary, which also schedules
 * one delayed refresh. It then calls indicateRegistratorConnectionState to animate progress, show
 * or hide the bar and swap its drawable, and finally lets a server error override title and
 * summary. The fields carry indicator state from one call to the next, so each call depends on
 * what earlier calls left behind.
 */
package dssl.client.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Server;

import timber.log.Timber;

/**
 * This class designed specially for update and validate server state representation
 * Especially for update three variants of server state =)
 * -connecting, -online, -offline
 */
public class IndicationPreference extends IconPreference {

    /**
     * Progress drawable currently applied to the bar. It is compared before swapping, so the
     * drawable is reloaded only when the success or failed state actually changes.
     */
    private int mIndicatorDrawableId;
    private ProgressBar mIndicator;
    private ObjectAnimator mSmootchProgressAnimator;
    /**
     * Last progress value handed to the animator. If a later call finds the bar still below it,
     * the bar is jumped straight to this value before the next animation starts.
     */
    private int mIndicatorTarget;
    private long mLastUpdatingTitle = 0;
    private long mLastUpdatingSummary = 0;
    /**
     * Pending delayed summary refresh. It is non-null while one is scheduled, so repeated calls
     * within the delay queue at most one refresh.
     */
    private Runnable mPostUpdatingSummary;
    private Runnable mPostUpdatingTitle;

    public IndicationPreference(final Context context) {
        super(context);
    }

    public IndicationPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicationPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public IndicationPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(final View view)
    {
        super.onBindView(view);
        // The inflate runs only when the row view has no indicator yet, so recycled views are not
        // given a second indicator.
        if (view.findViewById(R.id.indication) == null) {
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.custom_preference_content_layout);
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                 inflater.inflate(R.layout.preference_widget_indicator, layout);
            // A freshly inflated bar starts empty with the success drawable, so the tracked
            // target, summary timestamp and drawable id are reset to match it.
            mIndicatorTarget        = 0;
            mLastUpdatingSummary    = 0;
            mIndicatorDrawableId    = R.drawable.connection_indicator_success;
        }
        // Looked up on every bind, because the row view handed in may be a different instance from
        // the last one. The indicate methods rely on this reference and do nothing while it is
        // null.
        mIndicator              = (ProgressBar)view.findViewById(R.id.indication);
    }

    @Override
    public void setLayoutResource(final int layoutResId) {
        // The requested id is ignored and the row always uses the custom indication layout.
        // onBindView expects that layout to contain custom_preference_content_layout, which the
        // indicator is inflated into.
        super.setLayoutResource(R.layout.preference_custom_indication);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showIndicatorHoneycomb()
    {
        // On HONEYCOMB and later, visibility is driven by alpha because the fade-out animates
        // alpha, so showing must restore alpha to 1.
        mIndicator.setAlpha(1f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideIndicatorHoneycomb()
    {
        mIndicator.setAlpha(0f);
    }

    public void showIndicatorImmediate()
    {
        if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB)
        {
            showIndicatorHoneycomb();
        }
        else {
            mIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void hideIndicatorImmediate()
    {
        if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB)
        {
            hideIndicatorHoneycomb();
        }
        else {
            mIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Newer APIs fade alpha to 0 over 800 ms after a 1200 ms delay. Older APIs simply turn the bar
     * invisible after the same 1200 ms delay.
     */
    public void hideIndicatorWithAnimation()
    {
        if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB)
        {
            animateFadeOutHoneycomb();
        }
        else {
            MainActivity.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mIndicator.setVisibility(View.INVISIBLE);
                }
            }, 1200L);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateFadeOutHoneycomb()
    {
        // Starting from the current alpha means a bar that is already partly faded continues from
        // there rather than jumping back to opaque.
        final ValueAnimator anim = ValueAnimator.ofFloat(mIndicator.getAlpha(), 0);
        anim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mIndicator.setAlpha(value);
                mIndicator.invalidate();
            }
        });
        anim.setStartDelay(1200);
        anim.setDuration(800);
        anim.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setProgressSmoothlyHoneycomb(int progress, int micro_seconds)
    {
        // Cancelling the previous animator keeps two animators from writing progress to the same
        // bar at once.
        if (mSmootchProgressAnimator != null)
            mSmootchProgressAnimator.cancel();
        // ObjectAnimator drives the bar's progress property from its current value to the target.
        // The decelerate interpolator moves quickly at first and slows near the target.
        mSmootchProgressAnimator = ObjectAnimator.ofInt(mIndicator, "progress", progress);
        mSmootchProgressAnimator.setDuration(micro_seconds);
        mSmootchProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mSmootchProgressAnimator.start();
    }

    private void setProgressSmoothly(int progress, int micro_seconds)
    {
        if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB)
        {
            setProgressSmoothlyHoneycomb(progress, micro_seconds);
        }
        else {
            // Without property animators, older APIs set the target at once.
            mIndicator.setProgress(progress);
        }
    }

    /**
     * Update server title due of the server connection available, also show progress
     */
    public void indicateRegistratorConnectionTitle(final Server server)
    {
        if ( mIndicator == null
          || server     == null)
            return;

            // Order matters: an active connection attempt wins over the disabled flag, which wins
            // over online, and any other state shows the disabled text.
            if      (server.isActiveConnectingNow())
                setTitle(R.string.connecting);
            else if (server.isDisabledConnection())
                setTitle(R.string.connection_disable);
            else if (server.isOnline())
                setTitle(R.string.connected_success);
            else
                setTitle(R.string.connection_disable);

            // Online servers show no summary. Others get availability text plus a delayed refresh.
            if (server.isOnline()) {
                setSummary("");
            } else {
                indicateRegistratorConnectionSummary(server);
            }
            indicateRegistratorConnectionState(server);

            // Fast error update without progress
            if (server.last_error != null)
            {
                // Applied after the state update, so an error replaces both the title and the
                // summary chosen above.
                setSummary(Server.convertErrorToHumanReadable(server, server.last_error, server.last_error));
                setTitle(getContext().getResources().getString(R.string.connected_failed));
            }

            willBeInvalidate();
            // Asks the preference hierarchy to rebind the row, so the new title and summary
            // appear.
            notifyChanged();
    }

    /**
     * Update server summary depending on availability
     */
    public void indicateRegistratorConnectionSummary(final Server registrator)
    {
        if ( mIndicator == null
          || registrator  == null)
            return;

            // The immediate summary shows last_error as it is, while the delayed refresh below
            // converts it to readable text.
            String summary = registrator.last_error == null ? registrator.convertAvailabilityToHumanReadable()
                                                            : registrator.last_error;
            setSummary(summary);

            Timber.d(getClass().getSimpleName(), registrator.getName() + ".post summary: " + summary);

            // Only the first call in a 400 ms window schedules a refresh. That runnable keeps the
            // Server passed to the call that created it.
            if (mPostUpdatingSummary == null) {
                mPostUpdatingSummary = new Runnable() {
                    @Override
                    public void run() {

                        // The server is read again when the refresh runs, so the text reflects any
                        // change made during the delay.
                        String summary = registrator.convertAvailabilityToHumanReadable();

                        if (registrator.last_error != null)
                        {
                            setSummary(Server.convertErrorToHumanReadable(registrator, registrator.last_error, registrator.last_error));
                        } else
                        {
                            setSummary(summary);
                        }

                        Timber.d(getClass().getSimpleName(), registrator.getName() + ".postpone summary: " + summary);

                        willBeInvalidate();
                        notifyChanged();
                        // Clearing the field lets the next call schedule a new refresh.
                        mPostUpdatingSummary = null;
                    }
                };
                MainActivity.runOnMainThread(mPostUpdatingSummary, 400);
            }
    }

    public void indicateRegistratorConnectionState(final Server server)
    {
        // Returns without touching the bar when the row is not bound yet or no server is given.
        if ( mIndicator == null
          || server     == null)
        {
            Timber.d(getClass().getSimpleName(), (server != null ? server.getName() : null) + ".indication ret");
            return;
        }

        // needed_progress comes from the server's availability given the current progress. Any
        // last_error forces 100, so the bar fills and the block below can switch to the failed
        // drawable.
        final int current_progress          = mIndicator.getProgress();
        final int needed_progress           = server.convertAvailabilityToIndicatorWeight(current_progress);
        final int force_draw_success_result = server.last_error != null ? 100 : needed_progress;

        Timber.d(  getClass().getSimpleName()
                ,  server.getName() + ".indication target: " + mIndicatorTarget
                                    + " current: "  + ( current_progress )
                                    + " needed "    + ( force_draw_success_result)
                                    + " " + server.convertAvailabilityToDevelopString()
        );

        // Update progress in the motion
        if (current_progress != force_draw_success_result)
        {
            // Jump to the previous target before animating further
            if (current_progress < mIndicatorTarget)
                mIndicator.setProgress(mIndicatorTarget);

            // Reset progress to draw next operation from the beginning
            if (force_draw_success_result < current_progress)
                mIndicator.setProgress(0);

            // Animate progress towards the new target
            setProgressSmoothly(force_draw_success_result, server.convertAvailabilityToMicroSecondsLimit());
            // Example: the bar is at 30, the previous target was 60 and the new value is 90, so
            // the bar jumps to 60 and animates to 90. If the new value were 20, it would jump to
            // 60, drop to 0, then animate up to 20. The new target is remembered for the next
            // call.
            mIndicatorTarget = force_draw_success_result;
        }

        // Fade out indicator with small delay
        if (current_progress < force_draw_success_result && force_draw_success_result == 100 && server.isOnline())
        {
            // Fades only on a call that finds the bar below 100 while the server is online. A call
            // that finds the bar already at 100 does not start another fade.
            hideIndicatorWithAnimation();
        }

        // Disable involved things
        boolean disabled_connection = server.isDisabledConnection();

        if (disabled_connection)
        {
            // A disabled connection hides the bar without delay, and the row's children are
            // disabled along with it.
            hideIndicatorImmediate();
        }

        setChildrenEnabled(!disabled_connection);

        // Show indicator until handshake has been finished
        if (force_draw_success_result < 100 && ! server.isOnline())
        {
            // Restores full visibility even after an earlier fade, so a reconnecting server shows
            // its progress again.
            showIndicatorImmediate();
        }

        if (server.last_error != null && force_draw_success_result == 100 && mIndicatorDrawableId == R.drawable.connection_indicator_success)
        {
            // The drawable switches to failed only when an error has forced progress to 100, and
            // back to success once the error is cleared. The id checks avoid reloading the same
            // drawable on every call.
            mIndicatorDrawableId = R.drawable.connection_indicator_failed;
            mIndicator.setProgressDrawable(getContext().getResources().getDrawable(mIndicatorDrawableId));
            Timber.d(getClass().getSimpleName(), server.getName() + ".indication failed");
        } else
            if (mIndicatorDrawableId == R.drawable.connection_indicator_failed && server.last_error == null)
            {
                mIndicatorDrawableId = R.drawable.connection_indicator_success;
                mIndicator.setProgressDrawable(getContext().getResources().getDrawable(mIndicatorDrawableId));
                Timber.d(getClass().getSimpleName(), server.getName() + ".indication success");
            } else
            {
                Timber.d(getClass().getSimpleName(), server.getName() + ".indication ignore");
            }
    }
}
