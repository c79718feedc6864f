/*
 * Shows the channels of one saved template as a grid of video views, built from a layout resource
 * named by the template's pattern, and lets one view be enlarged to fill the grid. The chosen
 * template id and the enlarged view's index are kept in MainActivity.screen_history: saveState and
 * the saved-instance bundle write them, and onCreateView and onViewCreated read them back.
 * Lifecycle callbacks drive playback: onStart plays, onResume starts updates, onPause stops
 * updates and onStop stops. Touches on grid views go through one shared double-tap detector, where
 * a single tap toggles selection and a double tap enlarges. An enlarged view is left by back, by a
 * completed drag-dismiss or by reassign.
 */
package dssl.client.screens;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.common.interfaces.DragDismissDelegate;
import dssl.client.common.listeners.SimpleTransitionListener;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;
import dssl.client.restful.Template;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.util.CloudConnectionManager;
import dssl.client.video.ReceiveScreenshotHandler;
import dssl.client.video.TemplateItemsPanel;
import dssl.client.video.VideoSidebarListener;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.video.v2.videoview.VideoViewContract;
import dssl.client.widgets.DragDismissContainer;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function4;

import timber.log.Timber;

/**
 * Listens to the template panel and acts as drag-dismiss delegate for the enlarged view.
 */
public class ScreenReview extends Screen implements VideoSidebarListener, DragDismissDelegate {

    /**
     * The shown template's local id, or -1 when none, is written to default shared preferences
     * under this key on every switchToShowTemplate.
     */
    public static final String PREFERENCE_KEY_CURRENT_TEMPLATE_ID = "preference_key_current_template_id";

    /**
     * Bundle keys that carry the two screen_history values across recreation.
     */
    private static final String KEY_TEMPLATE_ID = "template_id";
    private static final String KEY_FULLSCREEN_INDEX = "fullscreen_index";

    /**
     * Null means nothing is shown, and switchToShowTemplate then leaves only the panel visible.
     */
    private Template currentTemplate = null;
    /**
     * At most one view is marked selected at a time, and setSelected keeps this true.
     */
    private VideoView2 currentSelectedView = null;
    /**
     * The LinearLayout slot that holds the enlarged view; its layout params are replaced by
     * MATCH_PARENT while the view is enlarged.
     */
    private LinearLayout fullscreenLayout = null;
    /**
     * Non-null exactly while a view is enlarged; isFullscreenVideo tests this.
     */
    private VideoView2 fullscreenVideoView = null;
    /**
     * Index into videoViews of the enlarged view, or -1; saveState copies it so the same view can
     * be enlarged again after recreation.
     */
    private int fullscreenIndex = -1;
    /**
     * The slot's original constraint params, put back by exitFullscreen.
     */
    private ConstraintLayout.LayoutParams fullscreenRestoreParams;
    /**
     * Holds only views for assigned channels, in the template map's iteration order, so indexes
     * skip the empty slots.
     */
    private ArrayList<VideoView2> videoViews = new ArrayList<>();
    /**
     * Holds one subscription per video view's button stream. A disposed composite disposes
     * anything added to it, so it is replaced before reuse.
     */
    private CompositeDisposable compositeVideoViewButtonEvents = new CompositeDisposable();

    /**
     * One detector serves every view. touchView is the view whose gesture is in progress: set on
     * ACTION_DOWN and cleared on up or cancel.
     */
    private GestureDetector doubleTapDetector;
    private VideoView2 touchView;

    CloudConnectionManager ccm = TrassirApp.Companion.getInstance().getAppComponent().getCloudConnectionManager();

    @BindView(R.id.template_holder)
    FrameLayout review_layout;
    @BindView(R.id.TemplatesPanelFrame)
    TemplateItemsPanel panel;
    @BindView(R.id.dismiss_root)
    DragDismissContainer dismissRoot;

    public ScreenReview() {
        this.screenSection = MainActivity.ScreenSectionReview;
        setSectionId(R.layout.screen_review);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Binding must happen before panel or dismissRoot are used below.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, v);
        panel.setVideoSidebarListener(this);

        if (MainActivity.isPhoneDevice()) {
            panel.setOrientation(TemplateItemsPanel.ORIENTATION_BOTTOM);
        }

        doubleTapDetector = new GestureDetector(v.getContext(), new DoubleTapListener());

        dismissRoot.setDragDismissDelegate(this);
        dismissRoot.setCompleteAnimation(dismissalAnimation);

        // Restored values overwrite screen_history before the template lookup, so a recreated
        // screen shows the same template. The lookup may give null, which leads to the empty
        // state.
        if (savedInstanceState != null) {
            MainActivity.screen_history.reviewTemplateId = savedInstanceState.getInt(KEY_TEMPLATE_ID);
            MainActivity.screen_history.reviewFullscreenIndex = savedInstanceState.getInt(KEY_FULLSCREEN_INDEX);
        }
        currentTemplate = MainActivity.settings.getTemplate(MainActivity.screen_history.reviewTemplateId);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must run first because it fills videoViews, which the index check below reads.
        switchToShowTemplate();

        // A stale index is dropped. For example, saved index 3 with only 2 views becomes -1, and
        // nothing is enlarged.
        int fullscreenIndex = MainActivity.screen_history.reviewFullscreenIndex;
        if (fullscreenIndex >= videoViews.size()) {
            fullscreenIndex = -1;
        }
        if (currentTemplate != null && fullscreenIndex >= 0) {
            // Shown without animation because the layout has only just been built.
            showFullscreen(videoViews.get(fullscreenIndex), false);
        }

        if (MainActivity.screen_history.archiveStates.get(screenSection) != null) {
            ScreenArchive.restoreArchive();
        }
    }

    /**
     * "always" hides the buttons on every view at once, "never" leaves them shown, and any other
     * value starts the hide timer.
     */
    public void onStart() {
        super.onStart();
        panel.refreshTemplateItems();
        if (currentTemplate != null) {
            panel.setSelectedItem(currentTemplate.getLocalId());
            panel.close();

            if (MainActivity.settings.app.hide_buttons_timeout.equals("always")) {
                for (VideoView2 videoView : videoViews) {
                    videoView.hideButtons(false);
                }
            } else if (!MainActivity.settings.app.hide_buttons_timeout.equals("never")) {
                startHideButtonsTimer();
            }
        }
        // Runs even without a template; videoViews is then empty and nothing plays.
        startTemplate();
    }

    @Override
    public void onResume() {
        super.onResume();
        panel.refreshTemplateItems();
        startTemplateUpdates();
    }

    public void onPause() {
        super.onPause();
        stopTemplateUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTemplate();
    }

    @Override
    public void onDestroyView() {
        // Cleared so the container keeps no reference to this screen or its views once the view is
        // gone.
        dismissRoot.setDragDismissDelegate(null);
        dismissRoot.setDragDismissChild(null);
        super.onDestroyView();
    }

    @Override
    protected boolean isRootScreen() {
        // Not a root screen while a view is enlarged.
        return !isFullscreenVideo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the screen_history values last written by saveState or restored, not the live
        // fields.
        outState.putInt(KEY_TEMPLATE_ID, MainActivity.screen_history.reviewTemplateId);
        outState.putInt(KEY_FULLSCREEN_INDEX, MainActivity.screen_history.reviewFullscreenIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On non-tablets the panel is hidden in landscape but keeps its layout space; the getView
        // check skips this before the view exists.
        if (!MainActivity.isTablet() && getView() != null) {
            panel.setVisibility(ConfigurationUtils.isLandscape(newConfig) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void switchToShowTemplate() {
        Timber.d("switchToShowTemplate");

        setKeepScreenOnIfEnabled(true);
        // Old views are stopped and their subscriptions disposed first, so views from the previous
        // template do not keep playing.
        clearVideoReview();
        updateScreenTitle();

        // Enlarged state is reset because the views it pointed to were just removed.
        currentSelectedView = null;
        fullscreenLayout = null;
        fullscreenVideoView = null;
        fullscreenIndex = -1;
        updateOrientationChangesState();
        updateFullscreenState();

        int currentTemplateId = currentTemplate != null ? currentTemplate.getLocalId() : -1;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(PREFERENCE_KEY_CURRENT_TEMPLATE_ID, currentTemplateId).apply();

        // Empty state: the panel stays visible and the grid is hidden.
        if (currentTemplate == null) {
            panel.setVisibility(View.VISIBLE);
            review_layout.setVisibility(View.INVISIBLE);
            return;
        }

        // The pattern string is used as a layout resource name; getIdentifier returns 0 when no
        // such layout exists.
        int id = MainActivity.context.getResources().getIdentifier(currentTemplate.getPattern(), "layout", MainActivity.context.getPackageName());
        ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(id, review_layout, false);

        review_layout.addView(constraintLayout);
        review_layout.setVisibility(View.VISIBLE);

        panel.setVisibility(View.VISIBLE);
        panel.close();

        boolean alwaysHideButtons = MainActivity.settings.app.hide_buttons_timeout.equals("always");
        // Each map key names a view id inside the inflated layout, and that LinearLayout slot gets
        // either a placeholder or a video view.
        for (Map.Entry<String, ChannelId> entry : currentTemplate.getChannels().entrySet()) {
            int viewID = MainActivity.context.getResources().getIdentifier(entry.getKey(), "id", MainActivity.context.getPackageName());
            LinearLayout layout = review_layout.findViewById(viewID);
            ChannelId id_channel = entry.getValue();

            // Unassigned slots get a plain background view and are never added to videoViews.
            if (id_channel == null || id_channel.channel.length() == 0) {
                View emptyView = new View(getActivity());
                emptyView.setBackgroundResource(R.drawable.video_background);
                layout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                VideoView2 videoView = getVideoView(id_channel, isSingleTemplate());
                if (alwaysHideButtons) {
                    videoView.hideButtons(false);
                }
                videoViews.add(videoView);

                ButtonEventObserver observer = new ButtonEventObserver(id_channel);
                // Recreated because clearVideoReview leaves the composite disposed.
                if (compositeVideoViewButtonEvents.isDisposed()) {
                    compositeVideoViewButtonEvents = new CompositeDisposable();
                }
                compositeVideoViewButtonEvents.add(observer);
                // The observer is added to the composite before subscribing, so the next clear
                // disposes it.
                videoView.getButtonEvents().subscribe(observer);

                layout.addView(videoView);
            }
        }

        // A failure while filling the connection manager is only logged and does not stop the grid
        // from showing.
        try {
            populateCcm();
        } catch (Exception e) {
            Timber.e(e);
        }

        // The timer starts only when the setting is neither "always" nor "never".
        if (!alwaysHideButtons && !MainActivity.settings.app.hide_buttons_timeout.equals("never")) {
            startHideButtonsTimer();
        }
    }

    @Override
    public void saveState() {
        MainActivity.screen_history.reviewTemplateId = currentTemplate != null ? currentTemplate.getLocalId() : -1;
        MainActivity.screen_history.reviewFullscreenIndex = fullscreenIndex;
    }

    @Override
    protected void hideButtons() {
        super.hideButtons();
        // Skipped once the view is gone.
        if (getView() == null) {
            return;
        }
        for (VideoView2 videoView : videoViews) {
            videoView.hideButtons();
        }
    }

    @Override
    protected void showButtons() {
        super.showButtons();
        for (VideoView2 videoView : videoViews) {
            videoView.showButtons();
        }
    }

    private void clearVideoReview() {
        // Puts the home button back if the grid is torn down while a view is enlarged.
        if (isFullscreenVideo()) {
            setNavigationButtonAsHome();
        }
        for (VideoView2 videoView : videoViews) {
            videoView.stop();
        }
        compositeVideoViewButtonEvents.dispose();
        videoViews.clear();
        if (review_layout != null) {
            review_layout.removeAllViews();
        }
    }

    @Override
    public void reassign() {
        super.reassign();
        // backPressed is called again and again until it returns true, and then the grid is
        // restored.
        if (isFullscreenVideo()) {
            while (!fullscreenVideoView.backPressed()) {
                // keep going back until the video view lets go
            }
            exitFullscreen();
        }
    }

    @Override
    public void leave() {
        Timber.i("ScreenReview.leave");
        clearVideoReview();
        super.leave();
    }

    @Override
    public boolean performInnerBackPressed() {
        // Back is always consumed in enlarged mode, and the grid returns only when the view's
        // backPressed gives true. In a single-view template the press is consumed when that view's
        // backPressed gives false.
        if (isFullscreenVideo()) {
            if (fullscreenVideoView.backPressed()) {
                exitFullscreen();
            }
            return true;
        } else if (isSingleTemplate() && !videoViews.isEmpty()) {
            return !videoViews.get(0).backPressed();
        }
        return super.performInnerBackPressed();
    }

    @Override
    public String getScreenTitle() {
        return currentTemplate != null ? currentTemplate.getName() : MainActivity.context.getString(R.string.title_section_review);
    }

    @Override
    public boolean isFullscreen() {
        // True only in landscape while one video fills the screen, whether enlarged or from a
        // single-view template.
        return isLandscapeOrientation() && isSingleVideo();
    }

    @Override
    protected boolean isSupportOrientationChanges() {
        return isSingleVideo();
    }

    private boolean isFullscreenVideo() {
        return fullscreenVideoView != null;
    }

    private boolean isSingleTemplate() {
        // The "template_one" pattern marks a single-view layout.
        return currentTemplate != null && "template_one".equals(currentTemplate.getPattern());
    }

    private boolean isSingleVideo() {
        return isFullscreenVideo() || isSingleTemplate();
    }

    private void showFullscreen(final VideoView2 videoView, boolean animated) {
        // Slot and params are captured before the params are replaced at the end.
        allowOrientationChanges();
        fullscreenLayout = (LinearLayout) videoView.getParent();
        fullscreenRestoreParams = (ConstraintLayout.LayoutParams) fullscreenLayout.getLayoutParams();
        // move up in z-order to prevent hiding by the neighbour
        fullscreenLayout.bringToFront();
        setNavigationButtonAsUp();
        // For the animated case, beginDelayedTransition records the current bounds and the params
        // change below is then animated. The listener runs the before and after steps at
        // transition start and end; without animation both run at once.
        if (animated) {
            Transition transition = new ChangeBounds();
            transition.addListener(new ShowFullscreenTransitionListener(videoView));
            TransitionManager.beginDelayedTransition((ViewGroup) fullscreenLayout.getParent(), transition);
        } else {
            beforeShowFullscreen(videoView);
            afterShowFullscreen(videoView);
        }
        fullscreenLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenVideoView = videoView;
        // The index comes from videoViews so that saveState can store it.
        fullscreenIndex = videoViews.indexOf(videoView);
    }

    private void exitFullscreen() {
        // Kept locally because the field is cleared below before an animated transition finishes.
        VideoView2 videoView = fullscreenVideoView;
        // isFullscreen is true here exactly in landscape, since a view is enlarged. Portrait exits
        // animated, while landscape exits at once.
        boolean animated = !isFullscreen();

        forbidLandscapeOrientation();
        setNavigationButtonAsHome();

        if (animated) {
            Transition transition = new ChangeBounds();
            transition.addListener(new ExitFullscreenTransitionListener(videoView));
            TransitionManager.beginDelayedTransition((ViewGroup) fullscreenLayout.getParent(), transition);
        } else {
            beforeExitFullscreen(videoView);
            afterExitFullscreen(videoView);
        }

        // Fields are cleared right away even when animated; the transition listener holds its own
        // reference to the view.
        fullscreenLayout.setLayoutParams(fullscreenRestoreParams);
        fullscreenLayout = null;
        fullscreenVideoView = null;
        fullscreenIndex = -1;
    }

    /**
     * Other views are stopped and their HUDs hidden while one is enlarged.
     */
    private void beforeShowFullscreen(VideoView2 videoView) {
        for (VideoView2 v : videoViews) {
            if (v != videoView) {
                v.stop();
                v.hideHud();
            }
        }
    }

    /**
     * The enlarged view becomes the drag-dismiss child, so dragging it can close enlarged mode.
     */
    private void afterShowFullscreen(VideoView2 videoView) {
        dismissRoot.setDragDismissChild(videoView);
        videoView.setSingleVideoMode(true);
    }

    /**
     * Undoes afterShowFullscreen in reverse order.
     */
    private void beforeExitFullscreen(VideoView2 videoView) {
        videoView.setSingleVideoMode(false);
        dismissRoot.setDragDismissChild(null);
    }

    /**
     * The other views resume playing with their HUDs shown.
     */
    private void afterExitFullscreen(VideoView2 videoView) {
        for (VideoView2 v : videoViews) {
            if (v != videoView) {
                v.play();
                v.showHud();
            }
        }
        // True when the first view of the static group is not fully opaque; the HUD is then shown
        // again below.
        boolean isTimestampVisibleBefore = videoView.getStaticViewGroup().get(0).getAlpha() != 1;
        // The previously selected view is marked selected again when it is not the one leaving
        // enlarged mode.
        if (currentSelectedView != null && videoView != currentSelectedView) {
            currentSelectedView.setSelected(true);
        }
        if (isTimestampVisibleBefore) {
            videoView.showHud();
        }
    }

    /**
     * Runs when a drag-dismiss completes. It hides the enlarged view's HUD and animates the
     * dragged view's y so it is centred in the slot, for example slot 1000 and view 600 give y
     * 200. It completes at once, without waiting for the animation.
     */
    private final Function4<View, ViewGroup, Float, Integer, Observable<Float>> dismissalAnimation = (view, container, velocity, duration) -> {
        return Observable.create(emitter -> {
            fullscreenVideoView.hideHud();
            ObjectAnimator.ofFloat(view, "y", (fullscreenLayout.getHeight() - view.getHeight()) / 2).start();
            emitter.onComplete();
        });
    };

    @Override
    public void onTemplateSelected(Template selectedTemplate) {
        currentTemplate = selectedTemplate;
        switchToShowTemplate();
        startTemplate();
        startTemplateUpdates();
    }

    @Override
    public void onTemplateRemoved(int templateId) {
        // The removed template is deleted from settings and, if it was the one shown, the screen
        // falls back to the empty state.
        MainActivity.settings.removeTemplate(templateId);
        if (currentTemplate != null && currentTemplate.getLocalId() == templateId) {
            currentTemplate = null;
            switchToShowTemplate();
        }
    }

    @Override
    public void onTemplateEditing(int templateId) {
    }

    /**
     * In enlarged mode only the enlarged view is driven, and the others stay stopped by
     * beforeShowFullscreen; this holds for the three methods below as well.
     */
    private void startTemplate() {
        if (isFullscreenVideo()) {
            fullscreenVideoView.play();
        } else {
            for (VideoView2 videoView : videoViews) {
                videoView.play();
            }
        }
    }

    private void startTemplateUpdates() {
        if (isFullscreenVideo()) {
            fullscreenVideoView.startUpdates();
        } else {
            for (VideoView2 videoView : videoViews) {
                videoView.startUpdates();
            }
        }
    }

    private void stopTemplateUpdates() {
        if (isFullscreenVideo()) {
            fullscreenVideoView.stopUpdates();
        } else {
            for (VideoView2 videoView : videoViews) {
                videoView.stopUpdates();
            }
        }
    }

    private void stopTemplate() {
        if (isFullscreenVideo()) {
            fullscreenVideoView.stop();
        } else {
            for (VideoView2 videoView : videoViews) {
                videoView.stop();
            }
        }
    }

    private VideoView2 getVideoView(ChannelId id, boolean singleVideo) {
        VideoView2 videoView = new VideoView2(getContext(), null);
        videoView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setSingleVideoMode(singleVideo);
        // Only multi-view templates get the touch hook, so single-view templates take no part in
        // selection or double-tap enlarging.
        if (!singleVideo) {
            videoView.setExtraTouchListener((v, event) -> {
                // in fullscreen mode only a touch that is already being tracked is handled
                if (isFullscreenVideo() && touchView == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchView = (VideoView2) v;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchView = null;
                        break;
                }
                // Event coordinates are shifted by the slot's offset within its parent, so the
                // shared detector sees every view's touches in one coordinate space and its
                // double-tap distance check works across views.
                Rect r = new Rect();
                View root = (View) v.getParent();
                root.getDrawingRect(r);
                ViewGroup parent = (ViewGroup) root.getParent();
                parent.offsetDescendantRectToMyCoords(root, r);
                MotionEvent newEvent = MotionEvent.obtain(event);
                newEvent.offsetLocation(r.left, r.top);
                boolean handled = doubleTapDetector.onTouchEvent(newEvent);
                // A down the detector does not take ends tracking at once.
                if (!handled && event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchView = null;
                }
                return handled;
            });
        }
        videoView.setChannel(id);
        videoView.setContainer((ViewGroup) getView());
        return videoView;
    }

    /**
     * Clears the mark on any other selected view first; deselecting leaves currentSelectedView
     * null.
     */
    private void setSelected(VideoView2 videoView, boolean selected) {
        if (currentSelectedView != null && currentSelectedView != videoView) {
            currentSelectedView.setSelected(false);
        }
        videoView.setSelected(selected);
        currentSelectedView = selected ? videoView : null;
    }

    /**
     * Collects the distinct server guids of valid, non-cloud-camera channels, for example four
     * channels on two servers give two guids.
     */
    private void populateCcm() {
        Set<String> guids = new HashSet<>();

        for (Map.Entry<String, ChannelId> entry : currentTemplate.getChannels().entrySet()) {
            ChannelId id_channel = entry.getValue();
            if (id_channel != null && id_channel.isValid() && !id_channel.fromCloudCamera) {
                guids.add(id_channel.server);
            }
        }
        ccm.forcePutByGuids(guids);
    }

    @Override
    public boolean shouldStartDismiss() {
        // Drag-dismiss starts only for an enlarged view that is zoomed out and in live mode.
        return isFullscreenVideo() && fullscreenVideoView.isZoomedOut() && fullscreenVideoView.getUiMode() == VideoViewContract.VideoMode.LIVE;
    }

    @Override
    public void onDismissStarted() {
    }

    @Override
    public void onDismissProgress(float fraction) {
        setNavigationProgress(fraction);
    }

    @Override
    public void onDismissCompleted() {
        exitFullscreen();
    }

    @Override
    public void onDismissCanceled() {
        // A cancelled drag returns the navigation button to the up arrow.
        setNavigationButtonAsUp();
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The view under the first tap, captured on down because touchView changes on up.
         */
        private VideoView2 savedTouchView;

        @Override
        public boolean onDown(MotionEvent e) {
            savedTouchView = touchView;
            return false; // allow other gesture detectors to handle event
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap toggles selection of the tapped view.
            setSelected(savedTouchView, !savedTouchView.isSelected());
            savedTouchView = null;
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Gets the events of the second tap. A second tap on a different view counts as a
            // single tap on that view; on the same view it enlarges it with animation.
            boolean result = true;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (savedTouchView != touchView) {
                        savedTouchView = touchView;
                        result = onSingleTapConfirmed(e);
                    } else {
                        showFullscreen(savedTouchView, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    savedTouchView = null;
                    break;
            }
            return result;
        }
    }

    /**
     * Runs the before and after enlarge steps at the start and end of the bounds transition.
     */
    private class ShowFullscreenTransitionListener extends SimpleTransitionListener {

        private VideoView2 videoView;

        ShowFullscreenTransitionListener(VideoView2 videoView) {
            this.videoView = videoView;
        }

        @Override
        public void onTransitionStart(@NonNull Transition transition) {
            beforeShowFullscreen(videoView);
        }

        @Override
        public void onTransitionEnd(@NonNull Transition transition) {
            afterShowFullscreen(videoView);
        }
    }

    /**
     * Runs the before and after exit steps at the start and end of the bounds transition.
     */
    private class ExitFullscreenTransitionListener extends SimpleTransitionListener {

        private VideoView2 videoView;

        ExitFullscreenTransitionListener(VideoView2 videoView) {
            this.videoView = videoView;
        }

        @Override
        public void onTransitionStart(@NonNull Transition transition) {
            beforeExitFullscreen(videoView);
        }

        @Override
        public void onTransitionEnd(@NonNull Transition transition) {
            afterExitFullscreen(videoView);
        }
    }

    /**
     * Bound to one channel and acts only on screenshot events. The request is sent to that
     * channel's server, and it is skipped silently when the channel or server lookup returns null.
     */
    private class ButtonEventObserver extends DisposableObserver<VideoViewContract.VideoButtons.Event> {

        private ChannelId channelId;

        public ButtonEventObserver(ChannelId channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onNext(VideoViewContract.VideoButtons.Event event) {
            if (event instanceof VideoViewContract.VideoButtons.Event.Screenshot) {
                Channel channel = MainActivity.settings.getLiveOrLostChannel(channelId);
                Server server = MainActivity.settings.getStrongConnection(channelId);
                if (channel != null && server != null) {
                    server.screenshot(channel.id, new ReceiveScreenshotHandler(getActivity(), channel));
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            Timber.w("Button events failed: ${e.message}");
        }

        @Override
        public void onComplete() {
        }
    }
}
