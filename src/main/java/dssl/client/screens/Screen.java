/*
 * Base fragment for the app's screens. It inflates a layout whose resource id comes from the
 * fragment arguments. It keeps a set of screen flags that, together with a root/child state
 * derived from the back stack, decide the navigation button, bar style, bottom bar, title,
 * orientation lock and fullscreen mode. These are pushed to the NavigationRoot host on resume and
 * on configuration change. Flags are written to the saved state and read back in onCreateView.
 * Back presses go first to performInnerBackPressed and otherwise to navigateBack.
 */
package dssl.client.screens;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.PermissionListener;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.restful.Cloud;

import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Базовый класс экрана.
 */

public class Screen extends Fragment implements TransitionAnimation, IScreen {

    /**
     * Created in onCreateView, so it is null until the view has been built.
     */
    protected FirebaseAnalytics analytics;

    /**
     * Assigned in onAttach from the host context; most navigation helpers call it directly and so
     * expect the screen to be attached.
     */
    protected NavigationRoot navRoot; // Реализация MainActivity
    protected FirebaseRemoteConfig remoteConfig = TrassirApp.getInstance().remoteConfig;

    // Whether to show welcome screen on next onStart event
    protected boolean showWelcomeScreen = false;

    protected FragmentManager fragmentManager = null;
    /**
     * Saved in onCreateView; the inflate helpers below rely on it, so they can only be used after
     * onCreateView has run.
     */
    protected LayoutInflater dsslInflater = null;
    // Основной идентификатор раздела == section id
    protected int dsslSectionId = R.layout.fragment_main;
    // View for screen content
    protected View dsslScreenContentView = null;
    // Базовый контейнер для всех view слоев экрана
    protected ViewGroup dsslScreenLayout = null;

    /**
     * Copied from the static MainActivity.currentScreenSection at construction, so it records the
     * section that was current when this object was created, not when it is shown.
     */
    protected int screenSection;

    public Screen() {
        Timber.d(this.getClass().getSimpleName(), "construct");

        screenSection = MainActivity.currentScreenSection;
    }

    // Установка раздела экрана
    public final void setSectionId(int sectionId) {
        // The id goes into the arguments bundle, which survives fragment recreation, and
        // onCreateView reads it back from there; setArguments replaces any arguments set earlier.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionId);
        setArguments(args);
        dsslSectionId = sectionId;
    }

    private static final String ARG_SECTION_NUMBER = "section_number";

    // Экран нуждается в дополнительные состояния отличные от стандартных
    public enum ScreenFlag {
        /**
         * ROOT_SCREEN and CHILD_SCREEN are kept mutually exclusive by addFlag; the other flags
         * combine freely.
         */
        ROOT_SCREEN, CHILD_SCREEN, NO_BOTTOM_BAR,
        TRANSPARENT_NAVIGATION_BAR, HOME_BUTTON_ONLY, PARENT_DRIVEN;

        /**
         * Returns a new mutable set on each call, so getScreenFlags can add to it without touching
         * shared state.
         */
        public static EnumSet<ScreenFlag> getInitialSet(boolean isRoot) {
            return isRoot ? EnumSet.of(ROOT_SCREEN) : EnumSet.of(CHILD_SCREEN);
        }
    }

    private static final String KEY_SCREEN_FLAGS = "screen_flags";

    /**
     * Toggled by showButtons and hideButtons; anyKey reads it to decide whether buttons must be
     * shown again.
     */
    private boolean buttonsVisible = true;

    // Управление анимациями переключения экранов
    private boolean use_transition_animations = false;

    // Таймер скрытия кнопок для плавающих кнопок
    private Timer hide_buttons_timer = null;

    protected boolean recreated = false; //Whether this screen was restored from saved state

    /**
     * Holds only flags set explicitly through addFlag or restored from saved state; getScreenFlags
     * merges in the back-stack-derived root/child flag.
     */
    private EnumSet<ScreenFlag> screenFlags = EnumSet.noneOf(ScreenFlag.class);

    /**
     * Установка/удаление дополнительных состояний, используемых для логики отображения экрана.
     * Пока не оформленное решение, надо придумать формализованный подход
     */
    public final void addFlag(ScreenFlag flag) {
        // Adding one of the root/child pair removes the other from the explicit set. The derived
        // flag can still add the opposite one: with an explicit CHILD_SCREEN and a back stack of
        // one entry, getScreenFlags gives {ROOT_SCREEN, CHILD_SCREEN}.
        if (flag == ScreenFlag.CHILD_SCREEN)
            screenFlags.remove(ScreenFlag.ROOT_SCREEN);
        else if (flag == ScreenFlag.ROOT_SCREEN)
            screenFlags.remove(ScreenFlag.CHILD_SCREEN);
        screenFlags.add(flag);
    }

    /**
     * Removes from the explicit set only, so a ROOT_SCREEN or CHILD_SCREEN derived from the back
     * stack still appears in getScreenFlags.
     */
    public final void removeFlag(ScreenFlag flag) {
        screenFlags.remove(flag);
    }

    @Override
    public void onAttach(Context context) {
        // The host check runs before super.onAttach, so a host without NavigationRoot fails before
        // any attach work is done.
        if (!(context instanceof NavigationRoot)) {
            throw new IllegalArgumentException("Screen context should implement NavigationRoot interface");
        }

        super.onAttach(context);
        navRoot = (NavigationRoot) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(requireContext());

        Bundle params = new Bundle();
        // Each view creation logs a SELECT_CONTENT event named after the concrete class; a
        // ScreenWelcome gives item id "id_ScreenWelcome".
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "id_" + getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getClass().getSimpleName());
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Think that we can restore from saved state iff we have savedInstanceState
        recreated = (savedInstanceState != null);
        // The saved set came from getScreenFlags, so the restored explicit set also holds the
        // root/child flag that was derived at save time.
        if (recreated) {
            // Восстанавливаем состояние флагов
            screenFlags = (EnumSet<ScreenFlag>) savedInstanceState.getSerializable(KEY_SCREEN_FLAGS);
        }

        // Reads the static MainActivity.context and casts it, so this needs that context to be a
        // MainActivity.
        MainActivity mainactivity = ((MainActivity)MainActivity.context);

        fragmentManager = mainactivity.getSupportFragmentManager();

        // Однозначно определяем источник contentView
        dsslSectionId = getArguments().getInt(ARG_SECTION_NUMBER);
        // The section id has just been re-read from the arguments, so setSectionId must have been
        // called before the fragment is shown.
        Timber.d(this.getClass().getSimpleName(), "section number " + String.valueOf(dsslSectionId));

        dsslInflater = inflater;
        dsslScreenLayout = container;

        // A content view built earlier that still has a parent is detached and reused; one without
        // a parent is ignored and a new layout is inflated.
        if (dsslScreenContentView != null) {
            // Компонента создавалась.
            final ViewGroup parent = (ViewGroup) dsslScreenContentView.getParent();
            Timber.d("content view are present " + ((parent == null) ? "without parent" : "with parent"));
            if (parent != null) {
                parent.removeView(dsslScreenContentView);
                return dsslScreenContentView;
            }
        }

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(dsslSectionId, container, false);
        Timber.d(this.getClass().getSimpleName(), "inflate view");
        // fragment_main is the default id, so a screen given no real section shows a placeholder
        // label that names the id.
        if (dsslSectionId == R.layout.fragment_main) {
            final TextView textView = (TextView) view.findViewById(R.id.section_label);
            textView.setText("Unknown resource id: " + String.valueOf(dsslSectionId));
        }

        return view;
    }

    public boolean isActiveScreen() {
        // True only while the fragment is added and neither detached nor being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Passes true to setCurrentScreen, while placeInclusive passes false; both do nothing when
     * there is no MainActivity context.
     */
    public void placeExclusive() {
        if (MainActivity.context == null)
            return;

        Timber.d(this.getClass().getSimpleName(), "placeFragment exclusive");
        ((MainActivity)MainActivity.context).setCurrentScreen(this, true);
    }

    public void placeInclusive() {
        if (MainActivity.context == null)
            return;

        Timber.d(this.getClass().getSimpleName(), "placeFragment inclusive");
        ((MainActivity)MainActivity.context).setCurrentScreen(this, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart so the welcome screen is placed once this screen has started.
        showWelcomeScreenIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is refreshed unless a subclass manages it itself. Fullscreen is applied before
        // navigation because updateNavigationState also checks isFullscreen when deciding on the
        // bottom bar.
        if (!isManualTitleUpdate()) {
            updateScreenTitle();
        }

        updateOrientationChangesState();
        updateFullscreenState();
        updateNavigationState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hook for subclasses to persist their data each time the screen pauses.
        saveState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping the timer here keeps hideButtons from firing while the screen is not visible.
        stopHideButtonsTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen and navigation are reapplied because a rotation can change what the host
        // shows.
        updateFullscreenState();
        updateNavigationState();
    }

    @Override
    public void enableTransitions() {
        use_transition_animations = true;
    }

    @Override
    public void disableTransitions() {
        use_transition_animations = false;
    }

    /**
     * Кастомные аниматоры для переключения между экранами
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // When transitions are off, a zero-duration animator from 0 to 1 is returned so the
        // fragment change completes immediately without a visible effect.
        if (use_transition_animations)
            return super.onCreateAnimator(transit, enter, nextAnim);

        final ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(0);
        animator.setIntValues(0,1);
        return animator;
    }

    public void showWelcomeScreenOnStartInstead() {
        // Consumed by showWelcomeScreenIfNeeded at the next onStart.
        showWelcomeScreen = true;
    }

    public boolean isBottomBarShown() {
        return !getScreenFlags().contains(ScreenFlag.NO_BOTTOM_BAR);
    }

    /**
     * Управление внешним видом navigation bar'a (в основном current screen определяет его поведение)
     */
    protected void updateNavigationState() {
        // Only the visible screen changes the host's bars, and PARENT_DRIVEN screens leave them to
        // their parent. For example, with two back stack entries and no explicit flags, the set is
        // {CHILD_SCREEN}: this shows the up button and the standard style, and shows the bottom
        // bar unless the screen is fullscreen.
        final EnumSet<ScreenFlag> flags = getScreenFlags();
        if (getUserVisibleHint() && !flags.contains(ScreenFlag.PARENT_DRIVEN)) {
            if (flags.contains(ScreenFlag.HOME_BUTTON_ONLY) || flags.contains(ScreenFlag.ROOT_SCREEN))
                setNavigationButtonAsHome();
            else if (flags.contains(ScreenFlag.CHILD_SCREEN))
                setNavigationButtonAsUp();

            // 1 - прозрачный стиль, 0 - стандартный
            if (flags.contains(ScreenFlag.TRANSPARENT_NAVIGATION_BAR))
                navRoot.setNavigationBarStyle(1);
            else
                navRoot.setNavigationBarStyle(0);

            // A fullscreen screen hides the bottom bar even without NO_BOTTOM_BAR.
            if (isBottomBarShown() && !isFullscreen())
                showBottomNavigation();
            else
                hideBottomNavigation();
        }
    }

    protected void setNavigationButtonAsHome() {
        navRoot.setNavigationButtonAsHome();
    }

    protected void setNavigationButtonAsUp() {
        navRoot.setNavigationButtonAsUp();
    }

    protected void hideBottomNavigation() {
        navRoot.hideBottomNavigation();
    }

    protected void showBottomNavigation() {
        // Unlike the other helpers, this one tolerates a missing host, since hideSoftKeyboard can
        // call it.
        if(navRoot != null) {
            navRoot.showBottomNavigation();
        }
    }

    protected void setNavigationProgress(float value) {
        navRoot.setNavigationProgress(value);
    }

    /**
     * Возвращает дополнительные состояния, полученные методом addFlag().
     */
    @NonNull
    protected EnumSet<ScreenFlag> getScreenFlags() {
        // Combines the back-stack-derived flag with the explicit ones. With a back stack of one
        // entry and explicit {NO_BOTTOM_BAR}, the result is {ROOT_SCREEN, NO_BOTTOM_BAR}.
        final EnumSet<ScreenFlag> flags = ScreenFlag.getInitialSet(isRootScreen());
        flags.addAll(screenFlags);
        return flags;
    }

    protected boolean isRootScreen() {
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Counts as root when there is no activity or exactly one back stack entry; a count of 0
        // or 2 or more yields CHILD_SCREEN.
        return activity == null || (activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
    }

    /**
     * Управление состоянием возможности поворотов экрана (в основном current screen определяет его поведение)
     */
    protected void updateOrientationChangesState() {
        // Only the visible screen sets the orientation policy, so hidden screens do not override
        // it.
        if (!getUserVisibleHint()) {
            return;
        }

        if (isSupportOrientationChanges()) {
            allowOrientationChanges();
        } else {
            forbidLandscapeOrientation();
        }
    }

    protected boolean isSupportOrientationChanges() {
        // Default false, which locks phones to portrait unless a subclass overrides this.
        return false;
    }

    private void showWelcomeScreenIfNeeded() {
        if (showWelcomeScreen) {
            // The flag is cleared before the welcome screen is placed, so it is shown only once
            // per request.
            showWelcomeScreen = false;
            ScreenWelcome.createInstance().placeInclusive();
        }
    }

    public void printFragmentUsages(String TAG) {

    }

    /**
     * Управление статус-баром и таул-баром (в основном current screen определяет его поведение)
     */
    protected void updateFullscreenState() {
        if (getUserVisibleHint()) {
            // Only the visible screen switches fullscreen mode, based on its isFullscreen
            // override.
            MainActivity.setFullscreenMode(isFullscreen());
        }
    }

    protected LinearLayout inflateLinearLayout(int resource) {
        // The temporary parent only supplies layout params and is never attached; the cast
        // requires the layout's root element to be of that type.
        final LinearLayout rootview = new LinearLayout(MainActivity.context);
        return (LinearLayout) dsslInflater.inflate(resource, rootview, false);
    }

    protected ConstraintLayout inflateConstraintLayout(int resource) {
        // The temporary parent here is a LinearLayout as well, so the generated layout params are
        // LinearLayout params.
        final LinearLayout rootview = new LinearLayout(MainActivity.context);
        return (ConstraintLayout) dsslInflater.inflate(resource, rootview, false);
    }

    protected RelativeLayout inflateRelativeLayout(int resource) {
        final RelativeLayout rootview = new RelativeLayout(MainActivity.context);
        return (RelativeLayout) dsslInflater.inflate(resource, rootview, false);
    }

    public void saveCloudLogin() {
        // Copies the Cloud singleton's enable flag, user and password into default shared
        // preferences; commit writes synchronously.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);

        final Cloud cloud = Cloud.getInstance();

        boolean cloud_enable = cloud.enable;
        String cloud_account = cloud.user;
        String cloud_password = cloud.password;

        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("preference_key_cloud_enable", cloud_enable);
        editor.putString("preference_key_cloud_account", cloud_account);
        editor.putString("preference_key_cloud_password", cloud_password);
        editor.commit();
    }

    /**
     * Установка простого текста или view в качестве заголовка экрана
     */
    public void setScreenTitle(String title) {
        // Titles from screens that are not user-visible are dropped so they cannot overwrite the
        // current screen's title.
        if (getUserVisibleHint()) {
            navRoot.setTitle(title);
        }
    }

    public void setCustomTitleView(View view) {
        if (getUserVisibleHint()) {
            navRoot.setCustomTitleView(view);
        }
    }

    /**
     * Переопределяемый метод, чтобы возвращать вью, которая содержит разметку для заголока.
     */
    public View getCustomTitleView() {
        return null;
    }

    /**
     * Переопределяемый метод, чтобы возвращать текст заголовка
     */
    @Override
    public String getScreenTitle() {
        // Default title is the class's simple name unless a subclass overrides it.
        return this.getClass().getSimpleName();
    }

    public void updateScreenTitle() {
        // Checks only the explicit flags, since the derived root/child flag does not affect
        // titles.
        if (screenFlags.contains(ScreenFlag.PARENT_DRIVEN)) {
            return;
        }

        if (screenFlags.contains(ScreenFlag.TRANSPARENT_NAVIGATION_BAR) || !isAdded()) {
            return;
        }

        // A custom title view takes precedence over text. Exceptions thrown by subclass title code
        // are logged and not passed on to onResume.
        try {
            View view = getCustomTitleView();
            if (view == null) {
                setScreenTitle(getScreenTitle());
            } else {
                setCustomTitleView(view);
            }
        } catch (Exception e) {
            Timber.e("Failed to update screen title", e);
        }
    }

    public void reassign() {
        // Hook that only logs; subclasses may override it.
        Timber.d(this.getClass().getSimpleName(), "reassign");
    }

    public void comeback() {
        final Class<?> ScreenClass = this.getClass();
        Timber.d(ScreenClass.getSimpleName(), "comeback");
    }

    /**
     * Уход с экрана: скрываем клавиатуру и останавливаем таймер скрытия кнопок
     */
    public void leave() {
        final Class<?> ScreenClass = this.getClass();
        Timber.d(ScreenClass.getSimpleName(), "leave");

        // Hiding the keyboard may also show the bottom bar again. The auto-hide timer is then
        // stopped and keep-screen-on is cleared when that setting is enabled.
        hideSoftKeyboard();

        stopHideButtonsTimer();
        setKeepScreenOnIfEnabled(false);
    }

    public void anyKey() {
        // Any key brings the buttons back. The hide timer is restarted only if one was running, so
        // screens that never started it stay timer-free.
        if (!buttonsVisible)
            showButtons();

        if (hide_buttons_timer != null) {
            startHideButtonsTimer();
        }
    }

    /**
     * Класс с параметрами перехода
     */
    public static class NavigationParams {
        /**
         * Defaults mean a replacing, non-exclusive transition with no tag; 0 animation ids mean no
         * custom animation.
         */
        public String tag = null;
        public boolean replaceScreen = true;
        public boolean exclusive = false;
        public int enterAnimation = 0;
        public int exitAnimation = 0;
        public int popEnterAnimation = 0;
        public int popExitAnimation = 0;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the combined set, including the derived root/child flag, under KEY_SCREEN_FLAGS
        // for onCreateView to restore.
        outState.putSerializable(KEY_SCREEN_FLAGS, getScreenFlags());
        super.onSaveInstanceState(outState);
    }

    /**
     * Инициирование возврата на предыдущий экран.
     */
    public final void navigateBack() {
        Timber.i("%s.navigateBack", getClass().getSimpleName());
        // Subclass state is reset before the host navigates back; without a host, only an error is
        // logged.
        resetState();
        final NavigationRoot menu = navRoot;
        if (menu != null) {
            menu.navigateBack();
        } else {
            Timber.e("Navigation root is missing. Screen %s state is %s", getScreenTitle(), isAdded() ? "added" : "not added");
        }
    }

    /**
     * Переопределяемый метод, чтобы наследники имели возможность определить свою логику обработки onBack
     */
    public boolean performInnerBackPressed() {
        return false;
    }

    public final void onBackPressed() {
        // A subclass returns true from performInnerBackPressed to consume the press, for example
        // to close an inner panel; otherwise the screen navigates back.
        if (!performInnerBackPressed()) {
            navigateBack();
        }
    }

    /**
     * В методе saveState сохраняем данные текущего экрана.
     * На уровне базового класса ничего интересного нет
     */
    public void saveState() {
    }

    public void resetState() {
    }

    protected void hideSoftKeyboard(final View view) {
        if (view == null)
            return;

        // Uses the view's window token; a null view was already rejected above.
        final InputMethodManager imm = (InputMethodManager) MainActivity.context.getSystemService(MainActivity.context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSoftKeyboard() {
        // Needs the fragment to be added, since getView and the bottom bar check rely on it.
        if (!isAdded())
            return;

        hideSoftKeyboard(getView());

        if (isBottomBarShown()) {
            showBottomNavigation();
        }
    }

    protected void showButtons() {
        buttonsVisible = true;
    }

    protected void hideButtons() {
        buttonsVisible = false;
    }

    protected void stopHideButtonsTimer() {
        // Cancel stops future runs and purge drops the cancelled task. Setting the field to null
        // tells anyKey that no timer is active.
        if (hide_buttons_timer != null) {
            hide_buttons_timer.cancel();
            hide_buttons_timer.purge();
            hide_buttons_timer = null;
        }
    }

    protected void startHideButtonsTimer() {
        // Any earlier timer is stopped first, so at most one hide timer runs at a time.
        stopHideButtonsTimer();

        if (getView() == null)
            return;

        final Resources resources = safeGetResources();
        if (resources == null) {
            return;
        }

        // The setting holds an integer resource name that is resolved to an id. getIdentifier
        // returns 0 when the name is not found, which stops here without a timer.
        final int timeout = resources.getIdentifier(MainActivity.settings.app.hide_buttons_timeout, "integer", MainActivity.context.getPackageName());
        if (timeout <= 0)
            return;

        hide_buttons_timer = new Timer("AutoHideButtons");
        // The delay is the resource's integer value in milliseconds, and hideButtons runs on the
        // Timer's own thread, not the main thread.
        hide_buttons_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideButtons();
            }
        }, resources.getInteger(timeout));
    }

    protected void forbidLandscapeOrientation() {
        // Only phones are locked; on other devices the requested orientation is left unchanged.
        if (MainActivity.isPhoneDevice()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    protected void allowOrientationChanges() {
        if (MainActivity.isPhoneDevice()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    }

    protected void setKeepScreenOnIfEnabled(boolean value) {
        // Nothing happens unless the keep_screen_on app setting is enabled; leave passes false to
        // clear the window flag.
        if (MainActivity.settings.app.keep_screen_on) {
            if (value)
                ((Activity) MainActivity.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                ((Activity) MainActivity.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Default false. Subclasses that return true hide the bottom bar and switch the host to
     * fullscreen in onResume.
     */
    public boolean isFullscreen() {
        return false;
    }

    protected boolean isManualTitleUpdate() {
        return false;
    }

    protected boolean isLandscapeOrientation() {
        final Resources resources = safeGetResources();
        // Returns false instead of failing when the fragment is not added.
        return (resources != null) && ConfigurationUtils.isLandscape(resources.getConfiguration());
    }

    private PermissionListener permissionListener = null;

    public void checkPermission(String permission, PermissionListener listener) {
        // Keeps the listener and runs a single-permission Dexter check against the current
        // activity.
        permissionListener = listener;
        Dexter.withActivity(getActivity())
                .withPermission(permission)
                .withListener(listener).check();
    }

    private Resources safeGetResources() {
        // Fragment.getResources needs an attached context, so null is returned while the fragment
        // is not added.
        if (!isAdded())
            return null;

        return getResources();
    }
}
