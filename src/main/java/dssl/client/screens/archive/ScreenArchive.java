/*
 * Plays back one channel's recorded video. It finds the channel from saved instance state, from
 * the creation arguments or from the screen history entry, waits for it through the settings or
 * the cloud session, and then drives playback through an ArchiveControl while VideoView2 renders
 * the stream. Taps, the speed bar, timeline drags and the calendar become ArchiveControl commands.
 * Archive callbacks for date, time, records, play state and large gaps come back through inner
 * listeners, which are attached when a stream token arrives and detached when a new one is
 * requested. Export mode clamps playback to a range picked on the timeline and queues that span
 * with the export manager, whose state updates animate the export button.
 */
package dssl.client.screens.archive;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.archive.ArchiveControl;
import dssl.client.cloud.export.ArchiveExportManager;
import dssl.client.common.interfaces.DragDismissChild;
import dssl.client.common.interfaces.DragDismissDelegate;
import dssl.client.common.listeners.SimpleAnimatorListener;
import dssl.client.dialogs.ArchiveCalendar;
import dssl.client.dialogs.ChangeTariffDialog;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.extensions.ViewUtils;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.InteractivePage;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SwitchScreenHistory;
import dssl.client.screens.cloudchannel.ScreenChannelSetup;
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;
import dssl.client.util.CalendarUtils;
import dssl.client.util.Utils;
import dssl.client.video.ReceiveScreenshotHandler;
import dssl.client.video.v2.player.MediaPlayer;
import dssl.client.video.v2.videoview.ConnectionListener;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.video.v2.videoview.VideoViewContract;
import dssl.client.widgets.DragDismissContainer;
import dssl.client.widgets.PieProgressDrawable;
import dssl.client.widgets.timeline.RangeSeekBar;
import dssl.client.widgets.timeline.TimelineCursor;
import dssl.client.widgets.timeline.TimelineView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * The fragment implements these callback interfaces itself, so timeline, seek bar, range bar,
 * connection, drag-dismiss and tariff-dialog events all arrive on this one instance and share its
 * fields.
 */
public class ScreenArchive
        extends Screen
        implements View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        TimelineView.OnTimelineChangeListener,
        ConnectionListener,
        InteractivePage,
        DragDismissChild,
        DragDismissDelegate,
        ChangeTariffDialog.Callback,
        RangeSeekBar.OnRangeChangeListener {

    /**
     * Keys for onSaveInstanceState; onCreateView reads them before it looks at the creation
     * arguments or the screen history.
     */
    private final static String KEY_CHANNEL_ID = "channel_id";
    private final static String KEY_CURRENT_DATE = "current_date";
    private final static String KEY_CURRENT_TIME = "current_time";
    private final static String KEY_SPEED = "speed";
    private final static String KEY_HARDWARE = "hardware";

    /**
     * Argument keys written by newInstance; they are read only when there is no saved instance
     * state.
     */
    private final static String ARG_CHANNEL_ID = "channel_id";
    private final static String ARG_HIGH_QUALITY = "hardware";
    private final static String ARG_HARDWARE = "high_quality";
    private final static String ARG_DATE = "date";
    private final static String ARG_TIME = "time";
    private final static String ARG_STANDALONE = "standalone";

    /**
     * Subscription to the video view's button events; it is created in onStart or
     * onPageSelected(true) and disposed in onStop and in hideEverythingYouCanBeforePeekabooPlay.
     */
    private DisposableObserver<VideoViewContract.VideoButtons.Event> buttonObserver;

    /**
     * Fade length in milliseconds for the playback buttons, the shading and the controls.
     */
    private static final int FADE_ANIMATION_DURATION = 350;
    /**
     * Delay in milliseconds before the overlay toggles after play starts or the speed changes, so
     * the controls stay visible for a moment first.
     */
    private final static int OVERLAY_ANIMATION_DELAY = 2000;
    /**
     * Seconds stepped back from the export end when playback is restarted near it, so a short
     * stretch plays before the range ends.
     */
    private final static int END_REPLAY_SECONDS_DEFAULT = 10;

    /**
     * Indexed by the speed seek bar's progress: progress p gives 2^(p-3), so 0 gives 0.125, 3
     * gives 1 and 8 gives 32. The index for 1x is 3, which is also State.speed's default.
     */
    private static final float[] speed_values = {0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f, 32f};

    /**
     * Pixels added to every side of the calendar button's hit rect through a TouchDelegate;
     * landscape uses the larger value.
     */
    private static final int HIT_AREA_OFFSET_LANDSCAPE = 400;
    private static final int HIT_AREA_OFFSET = 350;

    @BindView(dssl.client.beeline.R.id.video_view) VideoView2 archiveVideoView;
    @BindView(R.id.timeline) TimelineView timeline;
    @BindView(R.id.range_seek_bar) RangeSeekBar rangeSeekBar;
    @BindView(R.id.seek_speed) SeekBar speedControl;
    @BindView(R.id.toggle_play_pause) CompoundButton playPauseButton;
    @BindView(R.id.tv_time) TextView archiveTime;
    @BindView(R.id.tv_speed) TextView archiveSpeedLabel;
    @BindView(R.id.controls) ViewGroup controls;
    @BindView(R.id.playback_buttons) ViewGroup playbackButtons;
    @BindView(R.id.video_shading) ViewGroup videoShading;
    @BindView(R.id.bottom_controls) ViewGroup bottomControls;
    @BindView(R.id.btn_calendar) ImageButton btnCalendar;
    @BindView(R.id.btn_prev_record) ImageButton buttonPrevRecord;
    @BindView(R.id.btn_next_record) ImageButton buttonNextRecord;
    @BindView(dssl.client.beeline.R.id.button_export) ImageButton buttonExport;
    @BindView(R.id.export_bottom) ViewGroup exportBottom;
    @BindView(R.id.export_bottom_landscape) ViewGroup exportBottomLandscape;
    @BindView(R.id.divider_export_bottom) View dividerExportBottom;
    @BindView(R.id.tv_date) TextView archiveDate;

    /**
     * Present only in layouts that have a drag-dismiss root, so every use checks it for null.
     */
    @BindView(R.id.dismiss_root) DragDismissContainer dismissRoot;

    /**
     * Snapshot of the constraints as inflated; applyRegularConstraints re-applies it to undo the
     * centring done for fullscreen.
     */
    private ConstraintSet initialConstraintSet;

    /**
     * Created anew in each onStart and disposed in onStop. waitForChannel clears it, which also
     * drops the session-updates subscription made in findChannel.
     */
    private CompositeDisposable subscriptions = null;

    /**
     * overlayShown tracks the controls (faded only in landscape) and videoShown tracks the
     * playback buttons and shading. Both start true, are set true by showControlsImmediately and
     * flip only when a fade animation ends.
     */
    private AtomicBoolean overlayShown = new AtomicBoolean(true);
    private AtomicBoolean videoShown = new AtomicBoolean(true);

    /**
     * Each animator is non-null only while it runs; its end listener clears it, and starting one
     * cancels the other.
     */
    private ValueAnimator startExportButtonAnimator = null;
    private ValueAnimator endExportButtonAnimator = null;

    /**
     * Null when no quality was given in the arguments; the video view's stream quality is then
     * left as it is.
     */
    private Boolean isHq = null;
    /**
     * Chooses the hardware archive stream; it affects the title, the resume position and the
     * default seek when nothing is pending.
     */
    private boolean isHardware = false;
    private GestureDetector gestureDetector = null;
    private ChannelId channelId = null;
    private Channel archive_channel = null;
    private ArchiveControl archiveControl;
    /**
     * Set by leave(); the archive callbacks check it and do nothing once the screen is leaving.
     */
    private boolean leave_screen = false;

    private ArchiveStreamListener stream_listener = null;
    private ArchiveCalendar archive_dialog = null;

    /**
     * The last playback action the user made; the stepping handlers use it to decide whether to
     * clear the video cache and which playback mode to set.
     */
    private enum MotionDirection {
        IDLE,
        PLAY,
        SEEK,
        FORWARD,
        BACKWARD,
        MOTION_UNKNOWN
    }

    private MotionDirection lastMotion = MotionDirection.MOTION_UNKNOWN;

    /**
     * The controls' Y when a drag-dismiss starts; onDismissProgress offsets the controls from it.
     */
    private float controlsY = 0f;

    /**
     * Listener instances are kept in fields so the same objects can be added to and removed from
     * archiveControl when tokens change.
     */
    private final ArchiveListener.TimelineListener timeline_listener = new ArchiveTimelineListener();
    private final ArchiveListener.StateListener archive_state_listener = new ArchiveStateListener();
    private final ArchiveListener.DateTimeListener archive_date_time_listener = new ArchiveDateTimeListener();
    private final ArchiveCalendar.OnSelectArchiveTimeListener archive_select_time_listener = new ArchiveTimeSelectionListener();

    private final JsonResponseHandler archive_operation_listener = new ArchiveOperationListener();

    /**
     * Set by resetState so that a later saveState does not re-create the history entry that was
     * just deleted.
     */
    private boolean stateWasReset = false;

    /**
     * While true, playback, seeking and frame steps are held to the range selected on
     * rangeSeekBar, and the export bars replace the bottom bar.
     */
    private boolean inExportMode = false;

    /**
     * Called when playback reaches a large gap in the recording. It restarts play at the given
     * position; in export mode the export end, converted to micros, is passed as the right edge,
     * and outside export mode 0 is passed, as in resumePlaybackFrom.
     */
    private final ArchiveListener.LargeVoidListener large_void_start_listener = new ArchiveListener.LargeVoidListener() {
        @Override
        public void onLargeVoidStart(long position) {
            if (archiveVideoView == null || leave_screen) return;
            long rightTimeEdge = inExportMode
                    ? archiveControl.convertTimeInDayToMicros(getExportTimeEnd())
                    : 0;
            archiveControl.play(position, rightTimeEdge, archive_operation_listener);
        }
    };

    /**
     * Set true in onConnected and false in onChangeStream. While false, timeline seeks are also
     * stored as a pending seek to be replayed once connected. It is volatile because the
     * connection callback and the UI both use it.
     */
    private volatile boolean isConnected = false;

    /**
     * Packs the channel and options into the arguments. A timestamp above zero is split into a day
     * value in micros and a time of day in seconds by ArchiveDateTime; -1 or 0 stores neither, so
     * onCreateView falls back to history for the position.
     */
    public static ScreenArchive newInstance(
            ChannelId channelId,
            boolean isHighQuality,
            boolean isHardware,
            long timestamp,
            boolean standalone
    ) {
        ScreenArchive fragment = new ScreenArchive();

        Bundle args = fragment.getArguments();
        // A freshly constructed fragment normally has no arguments yet.
        if (args == null) args = new Bundle();

        args.putParcelable(ARG_CHANNEL_ID, channelId);
        args.putBoolean(ARG_HARDWARE, isHardware);
        args.putBoolean(ARG_HIGH_QUALITY, isHighQuality);
        args.putBoolean(ARG_STANDALONE, standalone);
        if (timestamp > 0) {
            ArchiveDateTime archiveDateTime = ArchiveDateTime.fromServerTimestamp(timestamp);

            args.putLong(ARG_DATE, archiveDateTime.date);
            args.putLong(ARG_TIME, archiveDateTime.time);
        }

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opens the archive at no particular time, as a standalone screen.
     */
    public static ScreenArchive newInstance(ChannelId channelId, boolean isHighQuality, boolean isHardware) {
        return newInstance(channelId, isHighQuality, isHardware, -1, true);
    }

    /**
     * Opens the archive at a timestamp, in high quality and in software mode.
     */
    public static ScreenArchive newInstance(ChannelId channelId, long timestamp, boolean standalone) {
        return newInstance(channelId, true, false, timestamp, standalone);
    }

    public static ScreenArchive newInstance(ChannelId channelId, long timestamp) {
        return newInstance(channelId, true, false, timestamp, true);
    }

    /**
     * Places a fragment that has no arguments; its onCreateView must find a history entry for the
     * section or it throws for the missing channel id.
     */
    public static void restoreArchive() {
        new ScreenArchive().placeInclusive();
    }

    public ScreenArchive() {
        // The embedded layout is the default; onCreateView switches to the standalone layout
        // unless the arguments say otherwise.
        setSectionId(R.layout.archive_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing argument bundle or a missing standalone flag both count as standalone.
        if (args == null || args.getBoolean(ARG_STANDALONE, true)) setSectionId(R.layout.standalone_archive_layout);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        // The video view is what the user drags, and this fragment receives the progress and the
        // result of the gesture.
        if (dismissRoot != null) {
            dismissRoot.setDragDismissChild(archiveVideoView);
            dismissRoot.setDragDismissDelegate(this);
            dismissRoot.setAnimatedContainer((ViewGroup)view);
        }

        initialConstraintSet = new ConstraintSet();
        // Cloned before any constraint changes so the portrait layout can be restored exactly.
        initialConstraintSet.clone((ConstraintLayout)view);

        // The gesture detector gets every touch from onTouch; single taps toggle the overlay.
        gestureDetector = new GestureDetector(view.getContext(), new ArchiveControlGestureListener());

        SwitchScreenHistory screenHistory = MainActivity.screen_history;
        // Order of precedence: saved instance state, then creation arguments, then the history
        // entry for this section. Arguments without a date and time keep the history position but
        // take their own channel.
        State savedState = screenHistory.archiveStates.get(screenSection);
        channelId = null;
        // When saved state exists but holds no channel id, channelId stays null and the check
        // below throws.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getParcelable(KEY_CHANNEL_ID);
            if (channelId != null) {
                savedState = new State(channelId);
                savedState.currentDate = savedInstanceState.getLong(KEY_CURRENT_DATE);
                savedState.currentTime = savedInstanceState.getLong(KEY_CURRENT_TIME);
                savedState.speed = savedInstanceState.getInt(KEY_SPEED);
            }
            isHardware = savedInstanceState.getBoolean(KEY_HARDWARE);
        } else if (args != null && args.containsKey(ARG_CHANNEL_ID)) {
            channelId = args.getParcelable(ARG_CHANNEL_ID);

            if (args.containsKey(ARG_DATE) && args.containsKey(ARG_TIME)) {
                savedState = new State(channelId);

                savedState.currentDate = args.getLong(ARG_DATE);
                savedState.currentTime = args.getLong(ARG_TIME);
            }
            isHardware = args.getBoolean(ARG_HARDWARE);
            isHq = Boolean.valueOf(args.getBoolean(ARG_HIGH_QUALITY));
        } else if (savedState != null) {
            channelId = savedState.channelId;
            isHardware = savedState.isHardware;
        }

        // Every route above can leave channelId null, for example restoreArchive with an empty
        // history, so this check covers them all.
        if (channelId == null) throw new InvalidParameterException("Channel id should be provided either from history or in creation");

        // A new ArchiveControl for each view creation; all playback commands and archive listeners
        // go through it.
        archiveControl = new ArchiveControl(TrassirApp.getInstance().getAppComponent().getConnection());

        // Channels that are not from a cloud camera register their server guid with the cloud
        // connection manager before the channel lookup starts.
        if (!channelId.fromCloudCamera) {
            TrassirApp.getInstance().getAppComponent().getCloudConnectionManager().forcePutByGuid(channelId.server);
        }

        // Quality 1 for high, 2 otherwise; applied only when newInstance supplied the flag.
        if (isHq != null) archiveVideoView.setStreamQuality(isHq.booleanValue() ? 1 : 2);

        archiveVideoView.setArchive(true);
        archiveVideoView.setHardware(isHardware);
        archiveVideoView.setContainer(dsslScreenLayout);
        archiveVideoView.setExtraTouchListener(this);
        archiveVideoView.setTokenListener(this);

        // Clipping is turned off on the video view and on every ancestor so the dragged video can
        // draw outside its bounds.
        archiveVideoView.setClipChildren(false);
        archiveVideoView.setClipToPadding(false);
        setAllParentsClip(archiveVideoView.getDraggableView(), false);

        // Must exist before the timeline listener is set, because that listener is a field of this
        // object.
        stream_listener = new ArchiveStreamListener();

        timeline.setOnChangePositionListener(stream_listener.timeline_position_listener);
        timeline.addCursor(new TimelineCursor(timeline));
        timeline.setTimelineChangeListener(this);

        speedControl.setOnSeekBarChangeListener(this);
        speedControl.setEnabled(true);
        // Setting the progress calls onProgressChanged, which sets archiveControl.speed and the
        // speed label.
        speedControl.setProgress(getResources().getInteger(R.integer.default_archive_speed_value));


        if (getUserVisibleHint()) {
            // A restored state replaces the default speed progress set just above.
            if (savedState != null) restoreLastArchive(savedState);
        }

        // Setup initial position of pager
        if (screenSection == MainActivity.ScreenSectionWall && screenHistory.wallVideoPagerState == null) {
            screenHistory.wallVideoPagerState = new ScreenVideoPager.State(this.channelId);
        }

        // One-shot listener that excludes the range bar's strip from the drawer edge zone once it
        // has been laid out.
        rangeSeekBar.addOnLayoutChangeListener(new RangeSeekBarLayoutChangeListener());
        // Values are seconds of the day: the range is 0 to 86,400, a selection may be 5 to 1,800
        // seconds long, and it starts at 1,800.
        rangeSeekBar.setMaxRange((float) TimeUnit.DAYS.toSeconds(1));
        rangeSeekBar.setRangeValues(0f, (float) TimeUnit.DAYS.toSeconds(1));
        rangeSeekBar.setMaxSelectedRange((int) TimeUnit.MINUTES.toSeconds(30));
        rangeSeekBar.setMinSelectedRange((int) TimeUnit.SECONDS.toSeconds(5));
        rangeSeekBar.setSelectedRange(TimeUnit.MINUTES.toSeconds(30));
        rangeSeekBar.addListener(this);

        updateCalendarTouchZone();


        ArchiveExportManager archiveExportManager = TrassirApp.getInstance().getAppComponent().getArchiveExportManager();
        // Re-attaches to an export already running for this channel so the button shows its
        // progress after the view is recreated.
        if (archiveExportManager.hasActiveExport(channelId)) {
            archiveExportManager.getExportStateUpdates(channelId).observe(getViewLifecycleOwner(), this::handleExportStateUpdate);
        }

        return view;
    }

    /**
     * Restores the plain export icon and scales it from 0.85 back to 1 over 400 ms. It returns at
     * once if already running.
     */
    private void animateExportEnd() {
        if (endExportButtonAnimator != null) return;
        if (startExportButtonAnimator != null) {
            // Cancelling runs the start animator's end listener, which installs the progress
            // drawable; the icon is set after the cancel so that drawable is replaced.
            startExportButtonAnimator.cancel();
        }

        buttonExport.setImageDrawable(getResources().getDrawable(R.drawable.archive_button_export_foreground));

        endExportButtonAnimator = ValueAnimator.ofFloat(0.85f, 1f);
        endExportButtonAnimator.setDuration(400);
        endExportButtonAnimator.addUpdateListener(new PieProgressDrawable.PieProgressAnimatorListener(buttonExport.getDrawable()));
        endExportButtonAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endExportButtonAnimator = null;
            }
        });
        endExportButtonAnimator.start();
    }

    /**
     * Shrinks the icon from 1 to 0.85 over 400 ms and then swaps in the pie progress drawable. The
     * end listener also runs on cancel, so a cancelled start still installs that drawable.
     */
    private void animateExportStart() {
        if (startExportButtonAnimator != null) return;
        if (endExportButtonAnimator != null) endExportButtonAnimator.cancel();

        startExportButtonAnimator = ValueAnimator.ofFloat(1f, 0.85f);
        startExportButtonAnimator.setDuration(400);
        startExportButtonAnimator.addUpdateListener(new PieProgressDrawable.PieProgressAnimatorListener(buttonExport.getDrawable()));
        startExportButtonAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                buttonExport.setImageDrawable(createExportProgressDrawable());
                startExportButtonAnimator = null;
            }
        });
        startExportButtonAnimator.start();
    }

    /**
     * Makes sure the pie drawable is showing. With no start animation running it is installed now.
     * While one runs, restart cancels it, and its end listener installs the drawable; otherwise
     * the animation is left to finish.
     */
    private void showExportProgress(boolean restart) {
        // A pie drawable already showing means progress is visible, so nothing changes.
        if (buttonExport.getDrawable() instanceof PieProgressDrawable) return;

        if (endExportButtonAnimator != null) endExportButtonAnimator.cancel();
        if (startExportButtonAnimator == null) {
            buttonExport.setImageDrawable(createExportProgressDrawable());
        } else if (restart) {
            startExportButtonAnimator.cancel();
        }
    }

    /**
     * Wraps the export icon in a PieProgressDrawable using the light colour; the drawable is
     * created anew each time it is installed.
     */
    private PieProgressDrawable createExportProgressDrawable() {
        PieProgressDrawable exportProgressDrawable = new PieProgressDrawable(getResources().getDrawable(R.drawable.archive_button_export_foreground));
        exportProgressDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.colorLight));
        return exportProgressDrawable;
    }

    private void updateExportProgress(int progress) {
        // The progress value becomes the drawable's level unchanged; it reaches the pie only when
        // the pie drawable is installed.
        buttonExport.getDrawable().setLevel(progress);
    }

    /**
     * The flag is cleared before toggleExportOverlay because that method reads it to choose the
     * bars, the title and the button states.
     */
    private void exitExportMode() {
        inExportMode = false;
        toggleExportOverlay();
        rangeSeekBar.setSeekBarShown(false);
        timeline.clearZoomMaximumLevel();
    }

    private void enterExportMode() {
        inExportMode = true;
        toggleExportOverlay();

        // Playback is paused on entry, so the user picks the range over a still frame.
        if (isPlayButtonInPlayState()) pausePlayback();

        rangeSeekBar.setSeekBarShown(true);
        // The selection is centred on the current time of day, in the same seconds scale as the
        // range bar.
        rangeSeekBar.setRangeCenter(archiveControl.getCurrentTime());

        // Sensitivity is chosen for twice the selected span, e.g. 3,600 seconds for the default
        // 1,800-second selection, and zoom-in is capped at H4.
        TimelineView.GradationSensitivity sensitivity = TimelineView.GradationSensitivity.getSensitivityForValue((long) rangeSeekBar.getSelectedRange() * 2L);
        timeline.setZoomMaximumLevel(TimelineView.GradationSensitivity.H4);
        // -1 means the timeline has no cursor position yet, so there is nothing to zoom around.
        if (timeline.getCurrentPosition() != -1L) {
            timeline.scrollAndZoomToCursor(sensitivity);
        }
    }

    /**
     * Start of the export selection in seconds of the day; the float value from the range bar is
     * truncated.
     */
    private long getExportTimeStart() {
        return (long)rangeSeekBar.getStartValue();
    }

    private long getExportTimeEnd() {
        return (long)rangeSeekBar.getEndValue();
    }

    private void setRecordNavigationButtonsEnabled(boolean status) {
        buttonPrevRecord.setEnabled(status);
        buttonNextRecord.setEnabled(status);
    }

    /**
     * Shows the controls fully, hides the video overlay, and swaps the bottom bar for the portrait
     * or landscape export bar. Record skipping is disabled during export, and navigation and title
     * are refreshed because both depend on the mode.
     */
    private void toggleExportOverlay(boolean isInLandscape) {
        showControlsImmediately();
        archiveVideoView.hideOverlay(-1);

        if (inExportMode) {
            // The screen flag hides the app's bottom bar while the export bar takes its place.
            addFlag(ScreenFlag.NO_BOTTOM_BAR);
            if (isInLandscape) {
                exportBottom.setVisibility(View.GONE);
                exportBottomLandscape.setVisibility(View.VISIBLE);
            } else {
                exportBottom.setVisibility(View.VISIBLE);
                exportBottomLandscape.setVisibility(View.GONE);
                dividerExportBottom.setVisibility(View.VISIBLE);
            }
        } else {
            removeFlag(ScreenFlag.NO_BOTTOM_BAR);
            exportBottomLandscape.setVisibility(View.GONE);
            exportBottom.setVisibility(View.GONE);
            dividerExportBottom.setVisibility(View.INVISIBLE);
        }

        setRecordNavigationButtonsEnabled(!inExportMode);

        updateNavigationState();
        updateScreenTitle();
    }

    private void toggleExportOverlay() {
        // Reads the current orientation; updateLayoutFor passes the orientation of a specific
        // configuration instead.
        toggleExportOverlay(isLandscapeOrientation());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Looked up before updateLayout so the one-shot listener can recompute the calendar touch
        // area after the new layout pass.
        ViewGroup parent = (ViewGroup)btnCalendar.getParent();

        updateLayout();

        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing itself first makes the listener run once per configuration change.
                parent.removeOnLayoutChangeListener(this);
                updateCalendarTouchZone();
            }
        });

        // The range bar moves on rotation, so its drawer exclusion zone must be measured again
        // after layout.
        rangeSeekBar.addOnLayoutChangeListener(new RangeSeekBarLayoutChangeListener());
    }

    /**
     * One-shot layout listener: it reports the range bar's vertical span in window coordinates as
     * a zone where the drawer is not detected, then removes itself.
     */
    private class RangeSeekBarLayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Point locationOnScreen = ViewUtils.getLocationInWindow(v);
            navRoot.setUndetectableDrawerZone(locationOnScreen.y, locationOnScreen.y + rangeSeekBar.getHeight());

            v.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Hit rects depend on position, so this must run after each layout change as well as at
     * creation.
     */
    private void updateCalendarTouchZone() {
        if (isLandscapeOrientation()) {
            increaseViewTouchZone(HIT_AREA_OFFSET_LANDSCAPE, btnCalendar);
        } else {
            increaseViewTouchZone(HIT_AREA_OFFSET, btnCalendar);
        }
    }

    /**
     * Walks up while the parent is a ViewGroup and sets both clip flags on each ancestor; it stops
     * at the first parent that is not a ViewGroup.
     */
    private void setAllParentsClip(View view, boolean enabled) {
        while (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            view = parent;
            parent.setClipChildren(enabled);
            parent.setClipToPadding(enabled);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setKeepScreenOnIfEnabled(true);

        boolean visibleHint = getUserVisibleHint();

        // A CompositeDisposable cannot be reused once disposed, and onStop disposes it, so each
        // start needs a new one.
        subscriptions = new CompositeDisposable();

        // Only the visible page looks up the channel; a page made visible later does it in
        // onPageEnabled.
        if (visibleHint && archiveVideoView.getChannelId() == null) findChannel();

        // "always" hides the buttons now, "never" leaves them shown, and any other value starts
        // the hide timer.
        if (MainActivity.settings.app.hide_buttons_timeout.equals("always")) {
            archiveVideoView.hideButtons(false);
        } else if (!MainActivity.settings.app.hide_buttons_timeout.equals("never")) {
            startHideButtonsTimer();
        }

        // Starts unchecked; ArchiveStateListener checks it when the archive reports playing.
        playPauseButton.setChecked(false);

        lastMotion = MotionDirection.MOTION_UNKNOWN;

        archiveControl.ignoreUpdateEventsWhileOpenArchive();

        // Work done only for the visible page; onPageSelected(true) does the same work for a page
        // that becomes visible later.
        if (visibleHint) {
            buttonObserver = subscribeToButtonEvents();
            archiveVideoView.play();
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
            archiveControl.startTimelineExtractor();
        }

        updateLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates run only between onResume and onPause.
        archiveVideoView.startUpdates();
    }

    @Override
    public void onPause() {
        archiveVideoView.stopUpdates();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Matches onStart: the extractor runs and the position is saved only for the visible page.
        if (getUserVisibleHint()) {
            archiveControl.stopTimelineExtractor();
            stopArchive();
        }

        // Disposing the subscriptions also cancels any channel lookup still in flight.
        subscriptions.dispose();
        if (buttonObserver != null) buttonObserver.dispose();

        archiveVideoView.stop();

        stopHideButtonsTimer();
    }

    @Override
    public void onDestroyView() {
        // Detaches the drag-dismiss links and the drawer exclusion zone that were set up while the
        // view existed.
        if (dismissRoot != null) {
            dismissRoot.setDragDismissDelegate(null);
            dismissRoot.setDragDismissChild(null);
        }

        navRoot.clearUndetectableDrawerZone();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These values are read back by the savedInstanceState branch of onCreateView.
        outState.putParcelable(KEY_CHANNEL_ID, channelId);
        outState.putLong(KEY_CURRENT_DATE, archiveControl.getCurrentDate());
        outState.putLong(KEY_CURRENT_TIME, archiveControl.getCurrentTime());
        outState.putInt(KEY_SPEED, speedControl.getProgress());
        outState.putBoolean(KEY_HARDWARE, isHardware);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isFullscreen() {
        // The screen runs fullscreen exactly when the device is in landscape.
        return isLandscapeOrientation();
    }

    @Override
    public void onPageEnabled() {
        // A page enabled before its channel was found starts the lookup now.
        if (archiveVideoView.getChannelId() == null) findChannel();
    }

    @Override
    public void onPageDisabled() {

    }

    @Override
    public void onPageSelected(boolean needWakeUp) {
        // true repeats onStart's setup for the visible page; false releases the stream, the
        // listeners and the timers.
        if (needWakeUp) {
            buttonObserver = subscribeToButtonEvents();
            archiveControl.startTimelineExtractor();
            archiveVideoView.play();
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        } else {
            hideEverythingYouCanBeforePeekabooPlay();
        }

        archiveVideoView.setSelected(needWakeUp);
    }

    @Override
    public void resetState() {
        archiveControl.stopUpdateEvents();
        archiveControl.stopUpdateState();
        archiveControl.stopUpdateTimeline();

        MainActivity.screen_history.archiveStates.delete(screenSection);
        stateWasReset = true;
    }

    @Override
    protected void hideButtons() {
        super.hideButtons();
        archiveVideoView.hideButtons();
    }

    @Override
    protected void showButtons() {
        super.showButtons();
        archiveVideoView.showButtons();
    }

    @Override
    public void onRangeChanged(long start, long end) {
        // The timeline's visible window becomes the range bar's value range, so both show the same
        // span.
        rangeSeekBar.setRangeValues(start, end);
    }

    @Override
    public void onTimelineRectChanged(RectF rect) {
        // The timeline's rectangle is moved into the range bar's coordinates before it is used
        // there.
        rect = convertRect(rect, timeline, rangeSeekBar);

        rangeSeekBar.setShadowZone(rect);
        rangeSeekBar.setRangeRect(rect);
    }

    @Override
    public void onStartRangeChanged(float start) {
        // Dragging either handle or the whole range pauses playback.
        pausePlayback();
    }

    @Override
    public void onEndRangeChanged(float end) {
        pausePlayback();
    }

    @Override
    public void onRangeMoved(float start, float end) {
        pausePlayback();
    }

    @Override
    public void onScrollTo(float timestamp) {
        // The range bar asks the timeline to centre on a time; onScrollBy moves it by a pixel
        // offset.
        timeline.scrollEnsureCenteredValue((long)timestamp);
    }

    @Override
    public void onScrollBy(float differenceX) {
        timeline.moveTimelineBy((int)differenceX, true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Adds the difference of the two views' screen positions to each edge; e.g. a view at y 800
     * and a target at y 760 give deltaY 40, so a top of 10 becomes 50.
     */
    public static RectF convertRect(RectF rect, View from, View to) {
        Point fromLocation = ViewUtils.getLocationOnScreen(from);
        Point toLocation = ViewUtils.getLocationOnScreen(to);

        int deltaX = fromLocation.x - toLocation.x;
        int deltaY = fromLocation.y - toLocation.y;

        return new RectF(rect.left + deltaX, rect.top + deltaY, rect.right + deltaX, rect.bottom + deltaY);
    }

    /**
     * Undoes what onStart and onCompleteStartedRequest set up: button events, polling, the
     * extractor, all archive listeners and the stream, then saves the position.
     */
    private void hideEverythingYouCanBeforePeekabooPlay() {
        if (buttonObserver != null) buttonObserver.dispose();

        archiveControl.stopUpdateEvents();
        archiveControl.stopUpdateState();
        archiveControl.stopUpdateTimeline();
        archiveControl.stopTimelineExtractor();

        archiveControl.setArchiveLargeVoidListener(null);

        archiveControl.removeArchiveDateTimeListener(archive_date_time_listener);
        archiveControl.removeArchiveTimelineListener(timeline_listener);
        archiveControl.setArchiveStateListener(null);
        archiveControl.setArchiveFeatureListener(null);

        archiveVideoView.stop();
        archiveVideoView.zoomOut(false);
        stopArchive();

        stopHideButtonsTimer();
    }

    private ButtonEventObserver subscribeToButtonEvents() {
        return archiveVideoView.getButtonEvents().subscribeWith(new ButtonEventObserver());
    }

    /**
     * A disabled registrator added through the cloud shows "connection disabled"; a known server
     * waits for the channel; a disabled cloud shows "not found". Otherwise the server is looked up
     * again on every cloud session update.
     */
    private void findChannel() {
        final Cloud cloud = Cloud.getInstance();

        Server server = MainActivity.settings.getStrongServer(channelId);
        if (server instanceof Registrator && !server.enable && MainActivity.settings.isCloudTrassirAdded(server.id)) {
            archiveVideoView.showTitle(getString(R.string.connection_disabled));
        } else if (server != null) {
            waitForChannel();
        } else if (cloud.isDisabledConnection()) {
            archiveVideoView.showTitle(getString(R.string.availability_state_device_not_found));
        } else {
            Disposable subscription = cloud.getSessionUpdates()
                    .doOnSubscribe(a -> archiveVideoView.showLoading(getString(R.string.connecting)))
                    .subscribe(event -> {
                        Server srv = MainActivity.settings.getStrongServer(channelId);
                        if (srv instanceof Registrator && !srv.enable) {
                            archiveVideoView.showTitle(getString(R.string.connection_disabled));
                        } else if (srv != null) {
                            waitForChannel();
                        } else {
                            checkModelExistence();
                        }
                    });
            subscriptions.add(subscription);

            // When the cloud is already online with updated devices, the model check runs now
            // instead of waiting for the next session event.
            if (cloud.isOnline() && cloud.areUpdatedDevices) {
                checkModelExistence();
            }
        }
    }

    /**
     * Waits for the channel if any cloud model's guid matches the channel's server, otherwise
     * shows "device not found".
     */
    private void checkModelExistence() {
        for (final CloudTrassirModel model : Cloud.getInstance().getTrassirModels()) {
            if (model.getGuid().equals(channelId.server)) {
                waitForChannel();
                return;
            }
        }

        archiveVideoView.showTitle(getString(R.string.availability_state_device_not_found));
    }

    final private void waitForChannel() {
        // Clearing first disposes the session subscription from findChannel and any earlier
        // channel request, so only one lookup is live.
        subscriptions.clear();
        final Disposable subscription = MainActivity.settings
                .getChannelAsync(channelId)
                .doOnSubscribe(a -> archiveVideoView.showLoading(getString(R.string.connecting)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(archive_channel -> {
                    this.archive_channel = archive_channel;
                    archiveVideoView.setChannel(this.archive_channel);
                    archiveControl.setChannelId(this.archive_channel.id);
                }, e -> {
                    archiveVideoView.showTitle(getString(R.string.no_channel));
                });

        subscriptions.add(subscription);
    }

    private void updateLayout() {
        // Configuration callbacks may arrive when the fragment is detached and resources are
        // unavailable.
        if (!isAdded()) return;

        Configuration configuration = getResources().getConfiguration();
        updateLayoutFor(configuration);
    }

    private void updateLayoutFor(Configuration configuration) {
        if (!isAdded()) return;

        final boolean isInLandscape = ConfigurationUtils.isLandscape(configuration);

        // Fullscreen state is updated before the constraints, then the controls are shown and the
        // export bars re-chosen for the new orientation.
        updateFullscreenState();

        if (isInLandscape) {
            applyFullscreenConstraints();
        } else {
            applyRegularConstraints();
        }

        showControlsImmediately();
        archiveVideoView.hideOverlay(-1);

        toggleExportOverlay(isInLandscape);

        // An open calendar dialog switches its content layout to the new orientation as well.
        if (archive_dialog != null) {
            archive_dialog.setContentLayoutOrientationFrom(configuration);
        }
    }

    private void applyFullscreenConstraints() {
        final ConstraintLayout layout = (ConstraintLayout) getView();
        if (layout == null) return;

        // A fresh set holds only the rules written here: the controls and the video container are
        // both centred in the parent.
        final ConstraintSet set = new ConstraintSet();

        set.clear(R.id.controls);
        set.centerVertically(R.id.controls, ConstraintSet.PARENT_ID);
        set.centerHorizontally(R.id.controls, ConstraintSet.PARENT_ID);

        // The drag-dismiss root wraps the video when it exists, so that view is the one
        // positioned.
        int videoId = dismissRoot != null ? R.id.dismiss_root : R.id.archive_video_frame;
        set.centerVertically(videoId, ConstraintSet.PARENT_ID);
        set.centerHorizontally(videoId, ConstraintSet.PARENT_ID);

        set.applyTo(layout);
    }

    private void applyRegularConstraints() {
        final View view = getView();
        if (view == null) return;

        initialConstraintSet.applyTo((ConstraintLayout) view);
    }

    private void restoreLastArchive(final State savedState) {
        // Puts the saved position into archiveControl before any stream connects, so the first
        // seek uses it.
        archiveControl.setCurrentDate(savedState.currentDate);
        archiveControl.setCurrentTime(savedState.currentTime);
        archiveControl.ignoreTransientTimestamp = true;
        archiveControl.ignoreUpdateEventsWhileOpenArchive();
        // Triggers onProgressChanged, which sets the playback speed.
        speedControl.setProgress(savedState.speed);
    }

    /**
     * Toggle video and overlay
     */
    private void toggleOverlay() {
        toggleOverlayAfterDelay(0);
    }

    /**
     * Flips whatever is showing. The overlay on the video view changes only outside export mode,
     * and the controls fade only in landscape outside export mode. The flags change only when a
     * fade ends, so a second call during a fade reads the old state.
     */
    private void toggleOverlayAfterDelay(long delayMillis) {
        if (!isAdded() || !isArchiveViewAttached()) return;

        if (videoShown.get()) {
            hidePlaybackButtonsAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            if (!inExportMode) archiveVideoView.showOverlay(delayMillis);
        } else {
            showPlaybackButtonsAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            if (!inExportMode) archiveVideoView.hideOverlay(delayMillis);
        }

        if (isLandscapeOrientation() && !inExportMode) {
            if (overlayShown.get()) {
                hideControlsAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            } else {
                showControlsAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            }
        }
    }

    private void hidePlaybackButtonsAnimatedWithDelay(final long duration, final long delay) {
        // A hardware layer is used only during the fade and removed in both the end and cancel
        // handlers.
        playbackButtons.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        playbackButtons.animate().cancel();
        playbackButtons.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        playbackButtons.setVisibility(View.VISIBLE);
                        videoShading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playbackButtons.setLayerType(View.LAYER_TYPE_NONE, null);
                        playbackButtons.setVisibility(View.GONE);
                        playbackButtons.animate().setListener(null);

                        videoShading.setLayerType(View.LAYER_TYPE_NONE, null);
                        videoShading.animate().setListener(null);

                        videoShown.set(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade makes both views visible and leaves videoShown
                        // unchanged.
                        playbackButtons.setLayerType(View.LAYER_TYPE_NONE, null);
                        playbackButtons.setVisibility(View.VISIBLE);
                        playbackButtons.animate().setListener(null);

                        videoShading.setLayerType(View.LAYER_TYPE_NONE, null);
                        videoShading.setVisibility(View.VISIBLE);
                        videoShading.animate().setListener(null);
                    }
                })
                .start();

        videoShading.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        videoShading.animate().cancel();
        videoShading.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
    }

    /**
     * Fades the controls out and marks overlayShown false at the end; the controls are hidden only
     * after the fade finishes.
     */
    private void hideControlsAnimatedWithDelay(final long duration, final long delay) {
        controls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        controls.animate().cancel();
        controls.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        controls.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controls.setLayerType(View.LAYER_TYPE_NONE, null);
                        overlayShown.set(false);
                        controls.animate().setListener(null);
                        controls.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        controls.setLayerType(View.LAYER_TYPE_NONE, null);
                        controls.setVisibility(View.VISIBLE);
                        controls.animate().setListener(null);
                    }
                })
                .start();
    }

    /**
     * Cancelling fires each animation's cancel handler, which restores visibility; alpha is then
     * reset to 1 and both flags set true.
     */
    private void showControlsImmediately() {
        controls.animate().cancel();
        playbackButtons.animate().cancel();
        videoShading.animate().cancel();

        controls.animate().cancel();
        controls.setAlpha(1f);
        controls.setVisibility(View.VISIBLE);

        playbackButtons.animate().cancel();
        playbackButtons.setAlpha(1f);
        playbackButtons.setVisibility(View.VISIBLE);

        videoShading.animate().cancel();
        videoShading.setAlpha(1f);
        videoShading.setVisibility(View.VISIBLE);

        overlayShown.set(true);
        videoShown.set(true);
    }

    /**
     * Mirror of the hide fade that brings the buttons and shading back to full alpha; videoShown
     * becomes true only when the fade ends.
     */
    private void showPlaybackButtonsAnimatedWithDelay(final long duration, final long delay) {
        playbackButtons.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        playbackButtons.animate().cancel();
        playbackButtons.animate()
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        playbackButtons.setVisibility(View.VISIBLE);
                        videoShading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playbackButtons.setLayerType(View.LAYER_TYPE_NONE, null);
                        playbackButtons.animate().setListener(null);

                        videoShading.setLayerType(View.LAYER_TYPE_NONE, null);
                        videoShading.animate().setListener(null);

                        videoShown.set(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        playbackButtons.setLayerType(View.LAYER_TYPE_NONE, null);
                        playbackButtons.setVisibility(View.VISIBLE);
                        playbackButtons.animate().setListener(null);

                        videoShading.setLayerType(View.LAYER_TYPE_NONE, null);
                        videoShading.setVisibility(View.VISIBLE);
                        videoShading.animate().setListener(null);
                    }
                })
                .start();

        videoShading.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        videoShading.animate().cancel();
        videoShading.animate()
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
    }

    /**
     * Fades the controls in; overlayShown becomes true at the end of the fade.
     */
    private void showControlsAnimatedWithDelay(final long duration, final long delay) {
        controls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        controls.animate().cancel();
        controls.animate()
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        controls.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controls.setLayerType(View.LAYER_TYPE_NONE, null);
                        overlayShown.set(true);
                        controls.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        controls.setLayerType(View.LAYER_TYPE_NONE, null);
                        controls.setVisibility(View.VISIBLE);
                        controls.animate().setListener(null);
                    }
                })
                .start();
    }

    @Override
    public void leave() {
        Timber.i("ScreenArchive.leave");
        // Set before the parent's leave so callbacks arriving during teardown are ignored.
        leave_screen = true;
        super.leave();
    }

    private void stopArchive() {
        // Saves the position before stopping the event updates.
        archiveControl.savePosIfNeeded();
        archiveControl.stopUpdateEvents();
    }

    @Override
    public void saveState() {
        // Invisible pages and pages whose state was just reset write nothing to history.
        if (!getUserVisibleHint() || stateWasReset) {
            return;
        }

        SwitchScreenHistory screenHistory = MainActivity.screen_history;
        State state = screenHistory.archiveStates.get(screenSection);
        // The entry is created on demand and kept in the history for this section.
        if (state == null) {
            state = new State(this.channelId);
            screenHistory.archiveStates.put(screenSection, state);
        }

        state.currentDate = archiveControl.getCurrentDate();
        state.currentTime = archiveControl.getCurrentTime();

        state.isHardware = isHardware;
        state.speed = speedControl.getProgress();
    }

    /**
     * Switches to stream mode, resumes, keeps the cursor on screen and fades the overlay after 2
     * seconds.
     */
    private void playVideo() {
        lastMotion = MotionDirection.PLAY;
        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);

        resumePlayback();
        timeline.scrollEnsureVisible();
        toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);
    }

    private void seekPosition(long position, boolean playAfter) {
        // The timeline moves at once, before the server answers the seek.
        timeline.setProgress(position, true);

        pauseAudioPlay();
        lastMotion = MotionDirection.SEEK;
        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);

        // With playAfter, playback starts once the seek response arrives; the handler runs off the
        // UI thread, so playVideo is posted to it and skipped when the activity is gone.
        if (playAfter) {
            archiveControl.seek(position, new PlayAfterSeekHandler(() -> {
                FragmentActivity activity = getActivity();
                if (activity != null) activity.runOnUiThread(this::playVideo);
            }));
        } else {
            archiveControl.seek(position, archive_operation_listener);
            // Without play, the video view is resumed so the frame at the new position can be
            // shown.
            archiveVideoView.resume();
        }
    }

    /**
     * The button toggles its checked state before this runs, so checked means the user asked to
     * play.
     */
    @OnClick(R.id.toggle_play_pause)
    void onClick() {
        if (!isArchiveViewAttached()) return;

        final boolean needPlay = isPlayButtonInPlayState();
        archiveControl.addTimeToArchHash();

        if (needPlay) {
            if (inExportMode) {
                long seekPosition = timeline.getCurrentPosition();
                // A cursor outside the export range is moved to the nearest valid record inside it
                // before playing.
                if (seekPosition < getExportTimeStart() || seekPosition > getExportTimeEnd()) {
                    seekPosition = getValidTimestampForExport(seekPosition);
                    seekPosition(seekPosition, true);
                    return;
                } else if (seekPosition >= timeline.getRecords().getLeftRecordPositionFromTime(getExportTimeEnd()) - 1) {
                    seekPosition -= (long) Math.min(rangeSeekBar.getSelectedRange(), END_REPLAY_SECONDS_DEFAULT);

                    seekPosition = getValidTimestampForExport(seekPosition);
                    seekPosition(seekPosition, true);
                    return;
                }
            }

            playVideo();
        } else {
            // Pausing also shows all controls and hides the video overlay.
            pausePlayback();
            showControlsImmediately();
            archiveVideoView.hideOverlay(-1);
        }
    }

    @OnClick(R.id.button_zoom_in)
    void zoomInTimeline() {
        timeline.zoomStepIn();
    }

    @OnClick(R.id.button_zoom_out)
    void zoomOutTimeline() {
        timeline.zoomStepOut();
    }

    @OnClick({R.id.button_export_cancel, R.id.button_export_cancel_landscape})
    void onClickCancelExport() {
        exitExportMode();
    }

    @OnClick({R.id.button_export_ok, R.id.button_export_ok_landscape})
    void onClickStartExport() {
        // Export mode is left first so the regular overlay returns; then the selected range is
        // queued.
        exitExportMode();
        exportArchive();
    }

    private boolean isArchiveViewAttached() {
        // True once the channel has been resolved and the fragment is added; the user controls do
        // nothing before that.
        return archive_channel != null && isAdded();
    }

    private void resumePlayback() {
        // Hardware playback resumes from the current time in micros; software passes 0.
        resumePlaybackFrom(isHardware ? archiveControl.getCurrentTimeInMicros() : 0);
    }

    private void resumePlaybackFrom(long seekFromTime) {
        archiveVideoView.resume();
        archiveVideoView.unmute();

        // In export mode the right edge is the export end in micros; otherwise 0 is passed.
        long rightTimeEdge = inExportMode ? archiveControl.convertTimeInDayToMicros(getExportTimeEnd()) : 0;
        archiveControl.play(seekFromTime, rightTimeEdge, archive_operation_listener);
    }

    private void pausePlayback() {
        // IDLE makes the next forward frame step use impulse mode.
        lastMotion = MotionDirection.IDLE;
        archiveVideoView.pause();
        archiveControl.stop(archive_operation_listener);
    }

    private void pauseAudioPlay() {
        archiveVideoView.mute();
    }

    private void makeScreenshot() {
        // Needs the channel from settings and a connection for it; it returns quietly if either is
        // missing.
        final Channel channel = MainActivity.settings.getLiveOrLostChannel(archive_channel.id);
        if (channel == null || archiveControl == null) return;

        Server server = MainActivity.settings.getStrongConnection(archive_channel.id, false);
        if (server == null) return;

        // The current archive time, formatted, and the stream token identify the frame for the
        // server.
        final String time_str = CalendarUtils.convertDateTime(archiveControl.getCurrentTimeInMicros());
        server.screenshot(channel.id, time_str, archiveControl.getToken(), new ReceiveScreenshotHandler(getActivity(), channel));
    }

    private void exportArchive() {
        analytics.logEvent("export_started", new Bundle());

        // Range bar values are seconds of the day and are turned into microsecond timestamps for
        // the export.
        long from = archiveControl.convertLocalTimeInDayToMicros(getExportTimeStart());
        long to = archiveControl.convertLocalTimeInDayToMicros(getExportTimeEnd());

        // The state updates are observed with the view's lifecycle and drive the export button.
        TrassirApp.getInstance().getAppComponent().getArchiveExportManager().enqueueExport(channelId, from, to, isHardware, false).observe(getViewLifecycleOwner(), this::handleExportStateUpdate);
    }

    /**
     * Enqueued starts the shrink animation; Initialization and UntrackedDownload show the pie;
     * Download also sets its progress. Every other state ends the animation, and Success, Error
     * and Cancelled each show a toast.
     */
    private void handleExportStateUpdate(ArchiveExportManager.ExportState state) {
        if (state instanceof ArchiveExportManager.ExportState.Enqueued) {
            animateExportStart();
        } else if (state instanceof ArchiveExportManager.ExportState.Initialization || state instanceof ArchiveExportManager.ExportState.UntrackedDownload) {
            showExportProgress(false);
        } else if (state instanceof ArchiveExportManager.ExportState.Download) {
            showExportProgress(true);
            updateExportProgress(((ArchiveExportManager.ExportState.Download) state).getProgress());
        } else {
            animateExportEnd();

            if (state instanceof ArchiveExportManager.ExportState.Success) {
                Toast.makeText(requireContext(), R.string.archive_export_success, Toast.LENGTH_LONG).show();
            } else if (state instanceof ArchiveExportManager.ExportState.Error) {
                String message = getString(R.string.archive_export_error, getExportErrorDescription((ArchiveExportManager.ExportState.Error)state));
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            } else if (state instanceof ArchiveExportManager.ExportState.Cancelled) {
                Toast.makeText(requireContext(), R.string.archive_export_cancelled, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the known error subclasses to messages; any other error gets the "try again later"
     * text.
     */
    private String getExportErrorDescription(ArchiveExportManager.ExportState.Error error) {
        if (error instanceof ArchiveExportManager.ExportState.Error.NoConnection) {
            return getString(R.string.archive_export_error_description_no_connection);
        }
        if (error instanceof ArchiveExportManager.ExportState.Error.TooManyDeviceTasks) {
            return getString(R.string.archive_export_error_description_too_many_device_tasks);
        }
        if (error instanceof ArchiveExportManager.ExportState.Error.TooManyUserTasks) {
            return getString(R.string.archive_export_error_description_too_many_user_tasks);
        }
        if (error instanceof ArchiveExportManager.ExportState.Error.BadInterval) {
            return getString(R.string.archive_export_error_description_bad_interval);
        }

        return getString(R.string.archive_export_error_description_try_again_later);
    }

    @Override
    public boolean performInnerBackPressed() {
        // In export mode Back only leaves export mode.
        if (inExportMode) {
            exitExportMode();
            return true;
        }

        return super.performInnerBackPressed();
    }

    @OnClick({R.id.btn_calendar, R.id.tv_date, R.id.tv_time})
    void showCalendar() {
        // A dialog already showing is not opened twice.
        if (archive_dialog != null && archive_dialog.isShowing()) return;

        if (!isArchiveViewAttached()) return;

        pauseAudioPlay();

        // Playback stops and the video goes to discrete mode before the dialog takes over the
        // shared view and control.
        lastMotion = MotionDirection.IDLE;
        archiveVideoView.clearCache();
        archiveVideoView.resume();
        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        archiveControl.stop(archive_operation_listener);

        archive_dialog = ArchiveCalendar.newInstance(MainActivity.context, archiveVideoView, archiveControl, archive_select_time_listener);
        archive_dialog.setContentLayoutOrientationFrom(getContext().getResources().getConfiguration());
        archive_dialog.show();
    }

    private boolean isPlayButtonInPlayState() {
        return playPauseButton.isChecked();
    }

    @OnClick(R.id.btn_backward)
    void stepBackwardByFrame() {
        if (!isArchiveViewAttached()) return;
        // In export mode no step goes back past the range start.
        if (inExportMode && timeline.getCurrentPosition() <= getExportTimeStart()) return;

        pauseAudioPlay();

        // The cache is cleared and discrete mode set only when the direction changes; repeated
        // backward steps keep the cache.
        if (lastMotion != MotionDirection.BACKWARD) {
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.BACKWARD;
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.prevFrame(archive_operation_listener);
        timeline.scrollEnsureVisible();
        archiveVideoView.resume();
    }

    @OnClick(R.id.btn_forward)
    void stepForwardByFrame() {
        if (!isArchiveViewAttached()) return;
        if (inExportMode && timeline.getCurrentPosition() >= getExportTimeEnd()) return;

        pauseAudioPlay();

        // After play or pause, forward steps use impulse mode and lastMotion stays unchanged, so
        // repeated presses stay in impulse mode; after any other motion the cache is cleared and
        // discrete mode set.
        if (lastMotion == MotionDirection.PLAY || lastMotion == MotionDirection.IDLE) {
            // After playing or pausing, step forward by impulse
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.IMPULSE);
        } else if (lastMotion != MotionDirection.FORWARD) {
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.FORWARD;
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.nextFrame(archive_operation_listener);
        timeline.scrollEnsureVisible();
        archiveVideoView.resume();
    }

    /**
     * Jumps to the next record; the cache is cleared when the previous motion was not forward.
     */
    @OnClick(R.id.btn_next_record)
    void stepForwardByRecord() {
        if (!isArchiveViewAttached()) return;

        pauseAudioPlay();

        if (lastMotion != MotionDirection.FORWARD) {
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.FORWARD;
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.nextRecord(archive_operation_listener);
        timeline.scrollEnsureVisible();
        archiveVideoView.resume();
    }

    @OnClick(R.id.btn_prev_record)
    void stepBackwardByRecord() {
        if (!isArchiveViewAttached()) return;

        pauseAudioPlay();

        // The cache is cleared and discrete mode set when the previous motion was not backward.
        if (lastMotion != MotionDirection.BACKWARD) {
            archiveVideoView.clearCache();

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.prevRecord(archive_operation_listener);
        timeline.scrollEnsureVisible();
        archiveVideoView.resume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event first, so taps toggle the overlay whatever this
        // method returns.
        gestureDetector.onTouchEvent(event);

        // Only single-pointer touches on the video view with a resolved channel go on; others
        // return false so the view can pan and zoom.
        if (v != archiveVideoView || event.getPointerCount() != 1 || archive_channel == null) return false;
        if (archiveControl.media_state == ArchiveControl.MediaState.PLAY_ARCHIVE) return false;

        // While the archive is playing, or the video is zoomed in, touches are not turned into
        // clicks.
        return archiveVideoView.getVideoLayout().isZoomedOut() ? v.performClick() : false;
    }

    @Override
    public String getScreenTitle() {
        if (inExportMode) return getString(R.string.archive_export_title);
        return isHardware ? MainActivity.context.getString(R.string.archive_hw) : MainActivity.context.getString(R.string.archive);
    }

    /**
     * Any speed change, including the setProgress calls from code, sets the speed and schedules an
     * overlay toggle 2 seconds later.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);

        // The speeds array holds string resource names; each is resolved by identifier and
        // formatted into the label.
        String[] speeds = MainActivity.context.getResources().getStringArray(R.array.archive_speeds);
        final int id = MainActivity.context.getResources().getIdentifier(speeds[progress], "string", MainActivity.context.getPackageName());
        archiveSpeedLabel.setText(getResources().getString(R.string.archive_speed, getResources().getString(id)));
        archiveControl.speed = speed_values[progress];
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Play is sent again after a drag so a running playback picks up the new speed.
        if (archiveControl.media_state == ArchiveControl.MediaState.PLAY_ARCHIVE && isPlayButtonInPlayState()) {
            archiveControl.play(archive_operation_listener);
        }
    }

    @Override
    public void onTokenRequested() {
        stream_listener.onTokenRequested();
    }

    @Override
    public void onTokenReceived(String token) {
        // Listeners are attached before the token is used and the event updates restarted, so the
        // first events reach them.
        stream_listener.onCompleteStartedRequest();
        archiveControl.setToken(token);
        archiveControl.stopUpdateEvents();
        archiveControl.startUpdateEvents();
    }

    /**
     * Requests the calendar, then replays a pending seek if there is one. Otherwise it seeks to a
     * default when no position can be restored, or resumes streaming when the last motion was
     * play.
     */
    @Override
    public void onConnected() {
        isConnected = true;
        // After a pending seek completes, streaming resumes only if the user had been playing.
        final JsonResponseHandler on_response = new PlayAfterSeekHandler(() -> {
            if (lastMotion == MotionDirection.PLAY) {
                archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);
                resumePlaybackFrom(archiveControl.getCurrentTimeInMicros());
            }
        });

        archiveControl.calendar(null);
        if (stream_listener.startPlayOrSeekRequest(on_response)) {
            // Nothing to do
        } else if (!archiveControl.restorePosition()) {
            archiveControl.seek(null);
        } else if (lastMotion == MotionDirection.PLAY) {
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);
            resumePlaybackFrom(archiveControl.getCurrentTimeInMicros());
        }
    }

    /**
     * Switches between the hardware and software archive streams and keeps
     * the current position to seek to once the new stream is connected.
     *
     * @param isHardware user-selected option overriding isHardware var value
     */
    @Override
    public void onChangeStream(Boolean isHardware) {
        // The old stream's frames are cleared and isConnected reset, so timeline drags are stored
        // as pending until onConnected.
        archiveVideoView.pause();
        archiveVideoView.clearCache();

        isConnected = false;

        // The mode switches only for a non-null value that differs; the timeline is then reset
        // because the other stream has its own records.
        if (isHardware != null && this.isHardware != isHardware) {
            this.isHardware = isHardware;

            updateScreenTitle();

            archiveControl.resetTimeline();
            timeline.clear();
        }

        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        archiveControl.stopUpdateEvents();
        archiveControl.calendar(null);
        archiveControl.ignoreUpdateEventsWhileOpenArchive();

        // When savePosIfNeeded returns false, one frame is skipped and the current position stored
        // as the pending seek that onConnected replays.
        if (!archiveControl.savePosIfNeeded()) {
            archiveVideoView.skipFrames(1);

            stream_listener.saveCurrentPosition();
        }
    }

    @Override
    public boolean shouldStartDismiss() {
        // Drag-dismiss starts only when the video is zoomed out and export mode is off.
        return archiveVideoView.isZoomedOut() && !inExportMode;
    }

    @Override
    public void onDismissStarted() {
        controlsY = controls.getY();
    }

    @Override
    public void onDismissCompleted() {
        navigateBack();
    }

    @Override
    public void onDismissCanceled() {

    }

    @Override
    public void onDismissProgress(float progress) {
        // The playback buttons fade four times faster than the drag: progress 0.1 gives alpha 0.6,
        // and 0.25 or more gives 0.
        float p = Utils.coerceIn(1f - progress * 4f, 0f, 1f);
        playbackButtons.setAlpha(p);
        // The controls slide down by their height times the progress from where they were at drag
        // start.
        controls.setY(controlsY + controls.getHeight() * progress);

        // The shading follows the dragged video, and the playback buttons stay centred on it
        // vertically.
        videoShading.setY(archiveVideoView.getDraggableView().getY());
        playbackButtons.setY(archiveVideoView.getDraggableView().getY() + archiveVideoView.getDraggableView().getHeight() / 2f - playbackButtons.getHeight() / 2f);
    }

    @Override
    public View getDraggableView() {
        return archiveVideoView.getDraggableView();
    }

    @Override
    public List<View> getStaticViewGroup() {
        return archiveVideoView.getStaticViewGroup();
    }

    @Override
    public void onDismissProgressChanged(float progress) {
        onDismissProgress(progress);
        archiveVideoView.onDismissProgressChanged(progress);
    }

    /**
     * Archive date and time callbacks; text and timeline changes are posted to the views' threads.
     */
    private class ArchiveDateTimeListener implements ArchiveListener.DateTimeListener {
        private final SimpleDateFormat simple_date_format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        @Override
        public void onChangeDate(long timestamp) {
            if (leave_screen) {
                return;
            }

            // The date timestamp is in micros; dividing by 1000 gives the milliseconds Date
            // expects.
            String date = simple_date_format.format(new Date(timestamp / 1000L));
            archiveDate.post(() -> archiveDate.setText(date));
        }

        @Override
        public void onChangeTime(long timestamp) {
            if (leave_screen) {
                return;
            }

            // A time already at the cursor causes no update.
            if (timestamp == timeline.getCurrentPosition()) return;

            timeline.post(() -> {
                final long prev_time = timeline.getCurrentPosition();

                timeline.setProgress(timestamp, false);

                archiveTime.setText(CalendarUtils.getDurationString(timestamp));

                // The timeline scrolls only when this update takes the cursor out of the visible
                // window, e.g. from 500 to 700 with the window at 0 to 600. A cursor already
                // outside does not pull the view back.
                boolean prevInside = prev_time >= timeline.begin_seconds && prev_time <= timeline.end_seconds;
                boolean nowInside = timestamp >= timeline.begin_seconds && timestamp <= timeline.end_seconds;

                if (prevInside && !nowInside) timeline.scrollEnsureVisible();
            });
        }
    }

    /**
     * Shared completion handler for play, stop, seek and step commands.
     */
    private class ArchiveOperationListener extends JsonResponseHandler {
        @Override
        public void complete(Response response) {
            // While archive events deliver the state, no poll follows a command. Once the feature
            // callback reports them unsupported, state is also polled after every command.
            if (!stream_listener.archive_events_model) {
                archiveControl.state(null);
            }
        }
    }

    /**
     * Runs its action after the base completion, on whatever thread delivers the response.
     */
    private class PlayAfterSeekHandler extends ArchiveOperationListener {
        Runnable action;

        PlayAfterSeekHandler(Runnable action) {
            this.action = action;
        }

        @Override
        public void complete(Response response) {
            super.complete(response);

            action.run();
        }
    }

    /**
     * Both outcomes only forget the dialog, clear the activity's dialog flag and re-apply the
     * layout; the chosen date and time are not used here.
     */
    private class ArchiveTimeSelectionListener implements ArchiveCalendar.OnSelectArchiveTimeListener {
        @Override
        public void onCancel() {
            archive_dialog = null;
            MainActivity.show_archive_dialog = false;

            updateLayout();
        }

        @Override
        public void onSelectArchive(long date, long time) {
            archive_dialog = null;
            MainActivity.show_archive_dialog = false;

            updateLayout();
        }
    }

    private class ArchiveStateListener implements ArchiveListener.StateListener {
        @Override
        public void commandWillBeSend() {
        }

        @Override
        public void commandDidSended() {
        }

        /**
         * In export mode a stop brings back all controls. The play button's checked state mirrors
         * the archive's reported state, which onClick relies on.
         */
        @Override
        public void onStopped() {
            if (inExportMode) {
                showControlsImmediately();
                archiveVideoView.hideOverlay(-1);
            }

            playPauseButton.setChecked(false);
        }
        @Override
        public void onPlaying() {
            playPauseButton.setChecked(true);
        }

        @Override
        public void onSeeking() {
        }
    }

    /**
     * Passes interval and record updates straight to the timeline for drawing; export clamping
     * reads the records back from it.
     */
    private class ArchiveTimelineListener implements ArchiveListener.TimelineListener {
        @Override
        public void onChangeIntervals(ArrayList<Interval> intervals) {
            timeline.setIntervals(intervals);
        }

        @Override
        public void onChangeRecords(Records records) {
            timeline.setRecords(records);
        }
    }

    /**
     * Owns the pending seek and the events-or-polling choice. pendingSeekData and
     * pendingSeekTimestamp are both -1 when no seek is waiting.
     */
    private class ArchiveStreamListener implements ArchiveListener.StreamListener {
        private boolean archive_events_model = true;
        private long pendingSeekTimestamp = -1L;
        private long pendingSeekData = -1L;

        /**
         * Sets archive_events_model to false once the server reports archive events unsupported,
         * which starts the update streams here and a state request after every command in
         * ArchiveOperationListener.
         */
        private final ArchiveListener.FeatureListener archive_feature_listener = () -> {
            if (leave_screen) {
                return;
            }

            archiveControl.startUpdateState();
            archiveControl.startUpdateTimeline();

            archive_events_model = false;
        };

        /**
         * Handles a position chosen on the timeline. When connected the cache is cleared; when
         * not, the position is also stored as pending. In export mode the position is clamped, and
         * ignored when the range holds no record.
         */
        private final TimelineView.OnChangePositionListener timeline_position_listener = new TimelineView.OnChangePositionListener() {
            @Override
            public void onChangePositionRequest(final long position) {
                if (leave_screen) return;

                if (isConnected) {
                    archiveVideoView.clearCache();
                } else {
                    pendingSeekData = archiveControl.getCurrentDate();
                    pendingSeekTimestamp = position;
                }

                final long seekTimePosition = inExportMode ? getValidTimestampForExport(position) : position;
                if (inExportMode && !timeline.getRecords().hasRecordAtTimeRange(getExportTimeStart(), getExportTimeEnd())) return;
                seekPosition(seekTimePosition, false);
            }
        };

        @Override
        public void onTokenRequested() {
            // A new token is coming, so every archive listener is detached until
            // onCompleteStartedRequest attaches them again.
            archiveControl.setArchiveLargeVoidListener(null);

            archiveControl.removeArchiveDateTimeListener(archive_date_time_listener);
            archiveControl.removeArchiveTimelineListener(timeline_listener);
            archiveControl.setArchiveStateListener(null);
            archiveControl.setArchiveFeatureListener(null);
        }

        @Override
        public void onStreamTimeout() {
        }

        @Override
        public void onFirstFrameSkipNoNeeded() {
        }

        @Override
        public void onRequestingStream() {
            archiveVideoView.stop();
        }

        @Override
        public void onChangeHardwareArchive() {
            // The stream reports a hardware/software switch, so the flag flips and the title
            // follows.
            isHardware = !isHardware;
            updateScreenTitle();
        }

        @Override
        public void onChangeStreamQuality() {
        }

        @Override
        public void onStopStream() {
            archiveControl.stopUpdateEvents();
        }

        @Override
        public void onTokenRenew(String token) {
        }

        @Override
        public void onTokenChanged(String oldToken, String newToken) {
        }

        @Override
        public void onExpiredToken() {
        }

        @Override
        public void onStartContinuePlayingStream() {
        }

        @Override
        public boolean startPlayOrSeekRequest() {
            return startPlayOrSeekRequest(archive_operation_listener);
        }

        /**
         * Hardware mode with nothing pending seeks to three minutes before now. At 10:00:00 the
         * day time is 36,000,000 ms, minus 180,000 gives 35,820 seconds; just after midnight it
         * clamps to 0.
         */
        public boolean startPlayOrSeekRequest(final JsonResponseHandler on_response) {
            if (pendingSeekTimestamp == -1L && isHardware) {
                pendingSeekData = CalendarUtils.getCurrentDateInMillis() * 1000L;
                pendingSeekTimestamp = Math.max(0, CalendarUtils.getCurrentDayTimeInMillis() - (3 * 60 * 1000)) / 1000L;
            }

            // A seek is sent only when both parts are set, and the pair is cleared so it runs
            // once.
            if (pendingSeekTimestamp != -1L && pendingSeekData != -1L) {
                archiveControl.seek(pendingSeekData, pendingSeekTimestamp, on_response);
                pendingSeekData = -1L;
                pendingSeekTimestamp = -1L;
                return true;
            }

            return false;
        }

        @Override
        public void onCompleteStartedRequest() {
            if (leave_screen) {
                return;
            }

            // Mirrors onTokenRequested: the same listeners are attached that it detached.
            archiveControl.setArchiveLargeVoidListener(large_void_start_listener);

            archiveControl.addArchiveDateTimeListener(archive_date_time_listener);
            archiveControl.addArchiveTimelineListener(timeline_listener);
            archiveControl.setArchiveStateListener(archive_state_listener);
            archiveControl.setArchiveFeatureListener(archive_feature_listener);
        }

        @Override
        public void onStartStream() {
        }

        /**
         * Stored as the pending seek that onConnected replays after a stream change.
         */
        public void saveCurrentPosition() {
            pendingSeekData = archiveControl.getCurrentDate();
            pendingSeekTimestamp = archiveControl.getCurrentTime();
        }
    }

    private class ArchiveControlGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            toggleOverlay();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector ignores the rest of a gesture when onDown returns false, so true is
            // needed for taps to be reported.
            return true;
        }
    }

    /**
     * Per-section history entry: the day in micros, the time of day in seconds, the speed progress
     * (default 3, which is 1x) and the hardware flag.
     */
    public static class State {
        private long currentDate = 0;
        private long currentTime = 0;
        private int speed = 3;
        private boolean isHardware = false;
        public ChannelId channelId;

        public State(ChannelId channelId) {
            this.channelId = channelId;
        }

        /**
         * from "seconds from the beginning of the epoch UTC" set "date" and "time"
         */
        public void setDate(final String time) {
            try {
                // The parsed seconds are turned into milliseconds, e.g. "90" becomes 90,000,
                // because fromServerTimestamp works in milliseconds. Text that does not parse is
                // logged and leaves the fields unchanged.
                final long timeInSeconds = TimeUnit.SECONDS.toMillis(Long.parseLong(time));
                final ArchiveDateTime archiveDateTime = ArchiveDateTime.fromServerTimestamp(timeInSeconds);

                currentDate = archiveDateTime.date;
                currentTime = archiveDateTime.time;
            } catch (NumberFormatException e) {
                Timber.i("Failed to set archive state time %s", time);
            }
        }
    }

    /**
     * A split position: the day in micros and the time of day in seconds, as ArchiveControl and
     * State hold them.
     */
    private static class ArchiveDateTime {
        long date;
        long time;

        static ArchiveDateTime fromServerTimestamp(Long secondsUTC) {
            // getRawOffset is in milliseconds, so the input is taken as milliseconds; the zone's
            // raw offset is subtracted before the split.
            long timeMs = secondsUTC - TimeZone.getDefault().getRawOffset();

            long dateMicro = TimeUnit.MILLISECONDS.toMicros(CalendarUtils.getDateInMillisFromTimeInMillis(timeMs));
            long millis = TimeUnit.MILLISECONDS.toMicros(timeMs);
            // The time is what is left after taking away the date part; a remainder of
            // 52,200,000,000 micros becomes 52,200 seconds.
            long timeMicro = millis - dateMicro;
            long timeSec = TimeUnit.MICROSECONDS.toSeconds(timeMicro);

            return new ArchiveDateTime(dateMicro, timeSec);
        }

        ArchiveDateTime(long date, long time) {
            this.date = date;
            this.time = time;
        }
    }

    /**
     * Moves a position into the export range and onto a record. Before the start it takes the next
     * record at or after the start. Past the end it takes the last record before the end, stepped
     * back 10 seconds when that leaves more than 10 after the start.
     */
    private long getValidTimestampForExport(long position) {
        Records timelineRecords = timeline.getRecords();
        long start = getExportTimeStart();
        long end = getExportTimeEnd();
        if (position < start) {
            position = timelineRecords.getRightRecordPositionFromTime(start);
        } else if (position > end) {
            position = timelineRecords.getLeftRecordPositionFromTime(end);
            if (position - start > END_REPLAY_SECONDS_DEFAULT) position -= END_REPLAY_SECONDS_DEFAULT;
            else position = timelineRecords.getRightRecordPositionFromTime(start);
        } else if (!timelineRecords.hasRecordAtTime(position)) {
            // Inside the range but in a gap, the nearer neighbouring record wins and ties go
            // right: at 250 with records at 240 and 270, the 10-second gap beats 20, so 240. The
            // result is then pulled back inside the range.
            long prevRightTimestamp = timelineRecords.getLeftRecordPositionFromTime(position);
            long nextRightTimestamp = timelineRecords.getRightRecordPositionFromTime(position);

            if (Math.abs(position - prevRightTimestamp) < Math.abs(nextRightTimestamp - position)) {
                position = prevRightTimestamp;
            } else {
                position = nextRightTimestamp;
            }

            if (position > end) position = timelineRecords.getLeftRecordPositionFromTime(end);
            else if (position < start) position = timelineRecords.getRightRecordPositionFromTime(start);
        }

        return position;
    }

    /**
     * Posted so the hit rect is read after layout. Each side grows by the offset, so a 48-pixel
     * button at 10,10 with 350 covers -340 to 408. The parent keeps only one TouchDelegate, so
     * this replaces any earlier one.
     */
    private void increaseViewTouchZone(final int touchAreaOffset, View... views) {
        for (View view : views) {
            final View parent1 = (View) view.getParent();
            parent1.post(() -> {
                final Rect r = new Rect();
                view.getHitRect(r);

                r.top -= touchAreaOffset;
                r.left -= touchAreaOffset;
                r.bottom += touchAreaOffset;
                r.right += touchAreaOffset;

                parent1.setTouchDelegate(new TouchDelegate(r, view));
            });
        }
    }

    @Override
    public void onOkButtonClicked() {
        // Tablets open channel setup on the tariff change section; phones open the tariff change
        // screen directly.
        Screen screen = MainActivity.isTablet()
                ? ScreenChannelSetup.newInstance(channelId, ScreenChannelSetup.ChannelSettingsScreens.TARIFF_CHANGE)
                : ScreenChannelTariffChange.newInstance(channelId);

        ((MainActivity)MainActivity.context).setCurrentScreen(screen, false);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Runs for every child attached, including a dialog restored after recreation, so the
        // callback is set again.
        if (childFragment instanceof ChangeTariffDialog) {
            ((ChangeTariffDialog)childFragment).setCallback(this);
        }
    }

    @Override
    protected boolean isSupportOrientationChanges() {
        return true;
    }

    /**
     * Screenshot events take a screenshot. An active Export button enters export mode when export
     * is available, cancels this channel's running export, or otherwise shows an in-progress
     * message. An inactive one shows the tariff dialog and logs it.
     */
    private class ButtonEventObserver extends DisposableObserver<VideoViewContract.VideoButtons.Event> {
        @Override
        public void onNext(VideoViewContract.VideoButtons.Event event) {
            if (event instanceof VideoViewContract.VideoButtons.Event.Screenshot) {
                makeScreenshot();
            } else if (event instanceof VideoViewContract.VideoButtons.Event.Export) {
                if (((VideoViewContract.VideoButtons.Event.Export)event).isActive()) {
                    ArchiveExportManager archiveExportManager = TrassirApp.getInstance().getAppComponent().getArchiveExportManager();
                    if (archiveExportManager.isExportAvailable()) {
                        enterExportMode();
                    } else if (archiveExportManager.hasActiveExport(channelId)) {
                        archiveExportManager.cancelExport(channelId);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage(getString(R.string.archive_export_dialog_inprogress_message));
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    new ChangeTariffDialog(R.string.archive_export_dialog_tariff_title,
                            R.string.archive_export_dialog_tariff_message,
                            R.string.archive_export_dialog_tariff_positive)
                            .show(getChildFragmentManager(), TAG_CHANGE_TARIFF_DIALOG);

                    Bundle params = new Bundle();
                    params.putString("name", "paid_service");
                    params.putString("type", "export");
                    analytics.logEvent("show_dialog", params);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            // After onError the observer is finished, so no button events arrive until it is
            // subscribed again.
            Timber.w("Button events failed: %s", e.getMessage());
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Fragment tag under which the tariff dialog is shown in the child fragment manager.
     */
    private static final String TAG_CHANGE_TARIFF_DIALOG = "SelectTariff";
}
