/*
 * Hosts the app's screens as fragments in one container and switches among five sections through a
 * bottom navigation bar and a side drawer. onCreate publishes the injected settings, cloud and
 * subscription objects and the activity itself into static fields that static helpers and other
 * code read. It starts the background scanners and then picks the first screen, either from the
 * launch intent or from whether any servers or a cloud account exist. The static current_screen
 * follows the visible Screen, and selectScreen, setCurrentScreen and navigateBack keep it in step
 * with the fragment back stack. The lifecycle callbacks pause, resume and stop the scanners, the
 * subscriptions, the connectivity receiver and the alarm streams. Static helpers post work to the
 * main looper or to background requests, and activity results fan out to weakly held subscribers.
 */
package dssl.client;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.github.orangegangsters.lollipin.lib.PinCompatActivity;
import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.Lazy;

import dssl.client.billing.BillingManager;
import dssl.client.billing.BillingScreen;
import dssl.client.cloud.AlarmsRepository;
import dssl.client.common.interfaces.NestedNavigation;
import dssl.client.common.listeners.KeyboardEventListener;
import dssl.client.dialogs.AboutDialog;
import dssl.client.dialogs.RateAppDialog;
import dssl.client.dialogs.SupportDialog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.CloudMessageAvailableEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.extensions.FragmentManagerUtils;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.firebase.settings.config.ConfigUtils;
import dssl.client.firebase.settings.config.SurveyConfig;
import dssl.client.myservices.MyServicesView;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.navigationbar.TrassirNavigationBar;
import dssl.client.network.Connection;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.Tube;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.screens.RootScreenCloudRouter;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.ScreenReview;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.SwitchScreenHistory;
import dssl.client.screens.alarms.categories.ScreenAlarmCategories;
import dssl.client.screens.alarms.details.ScreenAlarmDetails;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.screens.cloud.RootScreenCloudRegistrationFormsRouter;
import dssl.client.screens.cloud.RootScreenCloudRegistrationRouter;
import dssl.client.screens.cloud.ScreenCloudRegistration;
import dssl.client.screens.cloud.ScreenCloudRegistrationForms;
import dssl.client.screens.wall.Wall2;
import dssl.client.services.ChannelsScanner;
import dssl.client.services.CloudPeriodicalScaner;
import dssl.client.services.DiscoveryCameras;
import dssl.client.services.DiscoveryServers;
import dssl.client.services.HealthScanner;
import dssl.client.services.SurveyNotificationWorker;
import dssl.client.util.CloudConnectionManager;
import dssl.client.util.StringUtils;
import dssl.client.util.SystemUiHider;
import dssl.client.util.Utils;
import dssl.client.widgets.TouchManagableDrawerLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

/**
 * Acts as the NavigationRoot that screens call to set titles, show or hide the bottom bar, change
 * the toolbar style and navigate. It also listens to bottom bar selections, keyboard visibility
 * and channel changes in the video pager.
 */
public class MainActivity extends PinCompatActivity
        implements
        NavigationRoot,
        BottomNavigationView.OnNavigationItemSelectedListener,
        KeyboardEventListener.KeyboardCallback,
        ScreenVideoPager.SelectedChannelListener {

    /**
     * Intent action handled by showServerFromIntent. The server id and command arrive in the
     * EXTRAS_ATTRIBUTE_* extras declared near the end of the class.
     */
    public static final String ACTION_SERVER_VIEW = "com.trassir.SERVER_VIEW";
    public static final String ACTION_ADD_CAMERA = "dssl.client.action.ADD_CAMERA_RESULT";
    /**
     * Same string as Intent.ACTION_VIEW. Deep links with this action go to parseAction, which
     * decides from the first path segment what to open.
     */
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_CLOUD_GET_STARTED = "dssl.client.action.CLOUD_GET_STARTED";
    public static final String EXTRA_CLOUD_ACCOUNT = "dssl.client.extra.CLOUD_ACCOUNT";
    /**
     * parseAction matches these against the first path segment, or against the type query
     * parameter for the redirect. "home" with type=money_statement opens billing, and "a" opens an
     * alarm or, failing that, a channel.
     */
    private static final String TRASSIR_ACTION_REDIRECT = "home";
    private static final String TRASSIR_ACTION_TYPE_MONEY = "money_statement";
    private static final String TRASSIR_ACTION_VIEW_ALARM = "a";

    /**
     * Segment 0 always holds the action type, so the ids start at 1. For example, /a/42 gives
     * alarm id 42, and /a/srv/ch/ts gives server srv, channel ch and timestamp ts.
     */
    private static final int ALARM_ID_SEGMENT_INDEX = 1;
    private static final int SERVER_GUID_SEGMENT_INDEX = 1;
    private static final int CHANNEL_GUID_SEGMENT_INDEX = 2;
    private static final int TIMESTAMP_GUID_SEGMENT_INDEX = 3;

    public static final String KEY_DEVICE_ID = "device_id";

    /**
     * Result of parseAction, which loadFromIntent switches on to choose a handler.
     */
    private enum IntentAction {VIEW_ALARM, MONEY, UNKNOWN}

    public enum BillingIntentCodes {
        SUCCESS,
        UNSUCCESS_COULD_NOT_BUY,
        UNSUCCESS_COULD_NOT_CONSUME,
        UNSUCCESS_JSON_EXCEPTION,
        UNSUCCESS_REMOTE_EXCEPTION,
    }

    /**
     * Runs a delegate and logs an error when it took more than 10 ms, which makes slow main-thread
     * work visible in logcat. Both runOnMainThread overloads wrap their runnables in this.
     */
    public static class MainThreadRunnable implements Runnable {

        private Runnable delegate;

        public MainThreadRunnable(Runnable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            long start_time = System.currentTimeMillis();
            delegate.run();
            long dtime = System.currentTimeMillis() - start_time;

            // For example, a delegate that ran from 1000 ms to 1015 ms gives dtime 15 and logs
            // "<class> worked time: 15ms". A run of exactly 10 ms logs nothing.
            if (dtime > 10)
                Log.e("runOnMainThread", delegate.getClass().getName() +
                        " worked time: " + dtime + "ms");
        }
    }

    /**
     * Maps a request code to its receptors. The references are weak, so a receptor that was
     * collected without unsubscribing is skipped when results are delivered.
     */
    private static SparseArray<List<WeakReference<ActivityResultReceptor>>> activitySubscribers
            = new SparseArray<>();
    private final Object activitySubscribersLock = new Object();

    /**
     * Символьная константа для инициализации экрана наблюдения при создании.
     */
    public static final int ScreenSectionWall = 0;
    /**
     * Символьная константа для инициализации экрана архива при создании.
     */
    public static final int ScreenSectionReview = 1;
    /**
     * Символьная константа для инициализации облачного экрана при создании.
     */
    public static final int ScreenSectionCloud = 2;
    /**
     * Символьная константа для инициализации экрана тревог при создании.
     */
    public static final int ScreenSectionAlarms = 3;
    /**
     * Символьная константа для инициализации настроечного экрана при создании.
     */
    public static final int ScreenSectionSetup = 4;
    /**
     * Section currently shown, one of the ScreenSection* values, or -1 when none is. selectScreen
     * compares against it to detect that a section was reselected. onDestroy and
     * showChannelFromIntent reset it to -1.
     */
    public static int currentScreenSection = -1;

    public static DiscoveryServers discovery;
    public static DiscoveryCameras discovery_cameras;
    /**
     * Set by the first full onCreate and cleared in onDestroy. Together with context == this it
     * tells a repeated onCreate on the same instance, and it lets onNewIntent act only once setup
     * is done.
     */
    private static boolean init = false;

    /**
     * Created inside the StartScanners request handler in onCreate, so they stay null until that
     * handler runs. Every lifecycle call on them checks for null first, and onDestroy stops and
     * clears them.
     */
    private static ChannelsScanner channelsScanner = null;
    private static HealthScanner health_scanner = null;
    private static CloudPeriodicalScaner cloud_scanner = null;

    public static SubscriptionWindow subscriptions = null;
    /**
     * Bound to the main looper. onStop removes every pending callback on it, so work posted with
     * runOnMainThread before onStop that has not yet run is dropped.
     */
    private static Handler user_interface_handler = new Handler(Looper.getMainLooper());

    public static int currentAPI = -1;
    /**
     * True from onStart or onResume until onPause or onStop.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isInForegroundApp = false; // MainActivity is in foreground and visible

    /**
     * Holds wall, video pager and archive state across section switches. selectScreen clears parts
     * of it when a section is reselected, and showChannelFromIntent fills it before the wall
     * opens.
     */
    public static SwitchScreenHistory screen_history = new SwitchScreenHistory();
    /**
     * The Screen fragment treated as visible. It is reassigned before the matching fragment
     * transaction commits, so it can run ahead of what the FragmentManager holds.
     */
    public static Screen current_screen = null;
    public static Bundle tabletRestoreBundle = null;

    public static NetworkAvailability.Receiver availabilityReceiver = null;

    /**
     * Static copies of injected objects, assigned in onCreate. Static methods such as
     * onChangeHealthNotificationLevel and isTabletDefaultOrientation read them and need onCreate
     * to have run first.
     */
    @Deprecated
    public static Cloud cloud = null;
    public static Settings settings = null;
    public static Context context = null;

    @Inject
    WorkManager mWorkManager;
    @Inject FirebaseRemoteConfig remoteConfig;
    @Inject
    AlarmsRepository alarmsRepository;
    @Inject
    BillingManager billingManager;
    @Inject
    Cloud mCloud;
    @Inject
    Connection mConnection;
    @Inject
    Settings mSettings;
    @Inject
    SubscriptionWindow mSubscriptionWindow;
    @Inject
    CloudConnectionManager cloudConnectionManager;

    /**
     * Resolved through Lazy, so the Tube instance is first obtained in onStop when all its work is
     * suspended.
     */
    @Inject
    Lazy<Tube> tube;
    /**
     * Created in onStart when alarms are enabled and disposed and cleared in onStop, so the alarm
     * menu and badge are only updated while the activity is started.
     */
    private Disposable
        alarmsWasReceivedOnce = null,
        alarmsUnreadCounterDisposable = null;

    public static boolean is_debug = false;

    public static int current_notify_id = 0;
    public static boolean show_archive_dialog = false;
    /**
     * Filled with the default display's metrics in onCreate.
     */
    public static DisplayMetrics display_metrics = new DisplayMetrics();

    public static ThreadGroup thread_group = null;

    public static DefaultHttpClient httpclient = null;
    public static SystemUiHider systemUiHider = null;
    public Toolbar mToolbar;
    private TouchManagableDrawerLayout drawer;
    private FrameLayout screenContainer;
    private BottomNavigationView bottomNavigationView;
    private TrassirNavigationBar mNavigationBarFragment;
    /**
     * 0 means the content sits below an opaque toolbar, and any other value means it sits under a
     * transparent one. updateActionBar leaves the toolbar display flags alone while this is 1.
     */
    private int currentNavigataionBarStyle = 0;
    /**
     * Latch set by a forced hide that blocks unforced shows until a forced show clears it.
     */
    private boolean bottomBarHiddenForce = false;
    private boolean lastCloudOnlineStatus = false;

    private SharedPreferences applicationSettings = null;
    private KeyboardEventListener keyboardEventListener;
    private ScreenCloud preloadedCloudScreen = null;
    private TransitionDrawable in_transition = null;
    private TextView debug_info_view = null;
    private Timer memTimer = null;
    public String qr_answer = null;

    /**
     * Time of the last back press at the root, in milliseconds, used by
     * doubleBackPressedConfirmed.
     */
    public static long touchToExitTime = 0;
    /**
     * Gates the debug overlay on the toolbar. The overlay needs at least 3, the thread list needs
     * more than 4, the logcat tail needs more than 8, and periodic logcat reloads need more than
     * 10. Debug builds start at 5.
     */
    public static int touchSecretCounter = 0;

    /**
     * Every key press is first reported to the current screen through anyKey. After that, the menu
     * key is consumed while a screen is shown, so the system menu does not open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (current_screen != null) {
            current_screen.anyKey();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && current_screen != null) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is handled in order: an open drawer is closed first, then the current screen handles
     * it, and only with no screen does the activity default run.
     */
    @Override
    public void onBackPressed() {
        if (mNavigationBarFragment.isDrawerOpen()) {
            mNavigationBarFragment.closeDrawer();
        } else if (current_screen != null) {
            current_screen.onBackPressed();
            current_screen.printFragmentUsages("back pressed");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Static and reads the static settings and context, so it needs onCreate to have run. The
     * value "off" deletes the health notification channel even when no scanner exists. With a
     * scanner, "off" clears its notifications and any other level resets them.
     */
    public static void onChangeHealthNotificationLevel() {
        boolean is_disabled = settings.app.health_notification_level.equals("off");

        if (is_disabled) {
            NotificationHelper helper = new NotificationHelper(context);
            helper.deleteHealthsChannel();
        }

        if (health_scanner == null) {
            return;
        }

        if (is_disabled) {
            health_scanner.clearNotifications();
        } else {
            health_scanner.resetNotifications();
        }
    }

    /**
     * Any defined orientation closes the drawer after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Screen screen = current_screen;

        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            mNavigationBarFragment.closeDrawer();
        }
    }

    /**
     * A new intent is routed only when this instance completed the full onCreate and is the
     * published context. Otherwise it is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent");

        if (init && context == this) {
            loadFromIntent(intent);
        }
    }

    /**
     * Every startActivity from this activity, including the support chat links, passes through
     * here.
     */
    @Override
    public void startActivity(Intent intent) {
        Timber.d("startActivity");

        try {
            // An explicit component with that short class name is cleared, so the intent resolves
            // implicitly again. If the first start throws ActivityNotFoundException, a chooser is
            // started in its place, and that second call is not guarded.
            if (intent.getComponent() != null) {
                if (".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                    intent.setComponent(null);
                }
            }
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            super.startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * A plain title and a custom title view replace each other, because updateActionBar is given
     * only one of the two.
     */
    @Override
    public void setTitle(String title) {
        updateActionBar(title, null);
    }

    @Override
    public void setCustomTitleView(View view) {
        updateActionBar(null, view);
    }

    /**
     * Screens hide and show the bar with force set, which sets or clears the latch that keyboard
     * events cannot override.
     */
    @Override
    public void hideBottomNavigation() {
        setBottomTabBarVisibilityIfPossible(false, true);
    }

    @Override
    public void showBottomNavigation() {
        setBottomTabBarVisibilityIfPossible(true, true);
    }

    /**
     * Maps a bottom bar item to its section and opens it. Returning true lets the bar mark the
     * item selected, and an unknown id returns false and leaves the selection as it was.
     * Programmatic setSelectedItemId calls also arrive here, so this is the path most section
     * switches take.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int section;
        switch (item.getItemId()) {
            case R.id.menu_action_wall:
                section = ScreenSectionWall;
                break;
            case R.id.menu_action_review:
                section = ScreenSectionReview;
                break;
            case R.id.menu_action_alarms:
                section = ScreenSectionAlarms;
                break;
            case R.id.menu_action_cloud:
                section = ScreenSectionCloud;
                break;
            case R.id.menu_action_settings:
                section = ScreenSectionSetup;
                break;
            default:
                return false;
        }
        selectScreen(section);
        return true;
    }

    /**
     * Runs for each fragment attached to this activity, including fragments the FragmentManager
     * recreates after a restart. It gives the video pager this activity as its listener and gives
     * each cloud screen type a router built on this activity.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (fragment instanceof ScreenVideoPager) {
            ((ScreenVideoPager) fragment).setPositionListener(this);
        } else  if (fragment instanceof ScreenCloud) {
            ((ScreenCloud) fragment).router = new RootScreenCloudRouter(this);
        } else if (fragment instanceof ScreenCloudRegistrationForms) {
            ((ScreenCloudRegistrationForms) fragment).router = new RootScreenCloudRegistrationFormsRouter(this);
        } else if (fragment instanceof ScreenCloudRegistration) {
            ((ScreenCloudRegistration) fragment).router = new RootScreenCloudRegistrationRouter(this);
        }
    }

    /**
     * Looks the wall up first by its class name tag and then by "root_wall", the tag selectScreen
     * gives it, and scrolls it to the selected channel. Nothing happens when neither tag is
     * present.
     */
    @Override
    public void channelSelected(ChannelId channel, int gridSize) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(Wall2.class.getSimpleName());
        if (fragment == null) {
            fragment = fragmentManager.findFragmentByTag("root_wall");
        }
        if (fragment != null) {
            ((Wall2) fragment).scrollToChannel(channel, gridSize);
        }
    }

    /**
     * Callback that receives activity results for the request codes it subscribed to.
     */
    public interface ActivityResultReceptor {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * The list is created on first use for a request code. There is no duplicate check, so a
     * receptor subscribed twice is called twice for each result.
     */
    public void subscribeOnActivityResult(int requestCode,
                                          ActivityResultReceptor receptor) {
        synchronized (activitySubscribersLock) {
            List<WeakReference<ActivityResultReceptor>> receptors
                    = activitySubscribers.get(requestCode);
            if (receptors == null) {
                receptors = new LinkedList<>();
            }
            receptors.add(new WeakReference<>(receptor));
            activitySubscribers.put(requestCode, receptors);
        }
    }

    /**
     * Removes only the first live entry that points to this exact receptor, compared by identity.
     * A second subscription of the same receptor stays in the list.
     */
    public void unsubscribeFromActivityResult(int requestCode,
                                              ActivityResultReceptor receptor) {
        synchronized (activitySubscribersLock) {
            List<WeakReference<ActivityResultReceptor>> receptors = activitySubscribers.get(requestCode);
            if (receptors == null) {
                return;
            }
            WeakReference<ActivityResultReceptor> activityResultReceptorItem = null;
            for (WeakReference<ActivityResultReceptor> item : receptors) {
                ActivityResultReceptor element = item.get();
                if (element != null && element == receptor) {
                    activityResultReceptorItem = item;
                    break;
                }
            }
            if (activityResultReceptorItem != null) {
                receptors.remove(activityResultReceptorItem);
            }
            activitySubscribers.put(requestCode, receptors);
        }
    }

    /**
     * A copy of the list is taken under the lock and walked outside it, so callbacks never run
     * while the lock is held and may subscribe or unsubscribe.
     */
    public void notifyActivityResultSubscribers(int requestCode, int resultCode, Intent intent) {
        List<WeakReference<ActivityResultReceptor>> receptors;
        synchronized (activitySubscribersLock) {
            receptors = activitySubscribers.get(requestCode);
            if (receptors != null) receptors = new ArrayList<>(receptors);
        }
        if (receptors != null) {
            for (WeakReference<ActivityResultReceptor> item : receptors) {
                ActivityResultReceptor element = item.get();
                // Receptors whose weak reference has been cleared are skipped silently.
                if (element != null)
                    element.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * The superclass is called first so fragments get their results, and then every subscriber for
     * the request code is notified.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        notifyActivityResultSubscribers(requestCode, resultCode, intent);
    }

    public void setBottomTabBarVisibilityIfPossible(boolean visible) {
        setBottomTabBarVisibilityIfPossible(visible, false);
    }

    /**
     * A forced hide sets a latch that blocks later unforced shows, such as the keyboard closing.
     * Only a forced show clears it.
     */
    public void setBottomTabBarVisibilityIfPossible(boolean visible, boolean force) {
        // Calls made before onCreate finds the bar are ignored.
        if (bottomNavigationView == null) return;

        // For example, hideBottomNavigation sets the latch, a later keyboard close calls this with
        // visible true and force false and returns early, and only showBottomNavigation clears the
        // latch and shows the bar. An unforced hide leaves the latch untouched.
        if (visible) {
            if (bottomBarHiddenForce && !force) {
                return;
            }
            bottomBarHiddenForce = false;
        } else if (force) {
            bottomBarHiddenForce = true;
        }

        // Posted through runOnUiThread, so callers on other threads can use it. When called on the
        // main thread the change is applied at once.
        runOnUiThread(() -> bottomNavigationView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Shows or hides the cloud item in the bottom bar and then has the drawer refresh its menu, so
     * both menus match.
     */
    public void setCloudWebPageVisibility(boolean visible) {
        if (bottomNavigationView == null) return;

        MenuItem cloudItem = bottomNavigationView.getMenu().findItem(R.id.menu_action_cloud);
        if (cloudItem == null) return;

        cloudItem.setVisible(visible);
        mNavigationBarFragment.updateMenu();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Computed before context is overwritten. It is true only when this same instance already
        // ran a full onCreate.
        boolean secondReproduction = init && context == this;
        context = this;
        super.onCreate(savedInstanceState);
        // While the settings are not loaded yet, the splash screen is started instead and this
        // activity finishes before inflating any layout.
        if (!mSettings.isLoaded()) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // These observers are added on every pass that reaches this point, a repeated one
        // included. onDestroy removes them.
        keyboardEventListener = new KeyboardEventListener(
                this, findViewById(R.id.screen_container));
        getLifecycle().addObserver(keyboardEventListener);
        if (FeatureToggleRegistry.isAlarmsEnabled()) {
            getLifecycle().addObserver(alarmsRepository);
        }

        // A repeated onCreate stops here, so the static objects, scanners and starting screen are
        // not set up a second time.
        if (secondReproduction) {
            return;
        }

        init = true;

        applicationSettings = PreferenceManager.getDefaultSharedPreferences(context);
        is_debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!is_debug) {
            Timber.i("activity.onCreate");
            Crashlytics.setString("build_version_name", getString(R.string.build_version_name));
        }

        // Debug builds start the counter at 5, which enables the toolbar long-press overlay (needs
        // 3) and its thread list (needs more than 4) without extra taps.
        if (is_debug) {
            touchSecretCounter = 5;
        }

        // Captured so the debug overlay can count and list the threads in this group.
        thread_group = Thread.currentThread().getThreadGroup();
        currentAPI = android.os.Build.VERSION.SDK_INT;

        getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

        // From here on the static accessors (subscriptions, cloud, settings) refer to the injected
        // instances.
        subscriptions = mSubscriptionWindow;
        cloud = mCloud;
        settings = mSettings;

        discovery = new DiscoveryServers();
        discovery_cameras = new DiscoveryCameras();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        mToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);

        screenContainer = findViewById(R.id.screen_container);

        drawer = findViewById(R.id.drawer_layout);

        // Any touch on the drawer layout counts as user activity for the current screen. Returning
        // false leaves the touch to its normal handling.
        drawer.setOnTouchListener((view, event) -> {
            if (current_screen != null)
                current_screen.anyKey();
            return false;
        });

        setUpNavigationDrawer();

        subscriptions.resume();

        // The billing client lives as long as this activity, which closes it in onDestroy; the
        // top-up screen and the pending purchases reach the store through it.
        billingManager.bindToService(this);

        // The three scanners are created in the handler of a background request named
        // StartScanners. Until that handler runs, the static scanner fields stay null and
        // onResume, onPause and selectScreen skip them.
        Request request = Connection.makeBackgroundRequest("StartScanners");
        request.addHandler(new BaseResponseHandler() {
            @Override
            public void process(Response response) {
                // The health scanner starts with the long timeout. selectScreen later switches it
                // to update_healths_timeout while the setup section is shown.
                long timeout = getResources().getInteger(R.integer.update_healths_long_timeout);
                health_scanner = new HealthScanner(MainActivity.this, timeout);

                timeout = getResources().getInteger(R.integer.update_channels_timeout);
                channelsScanner = new ChannelsScanner(timeout);
                channelsScanner.start();

                cloud_scanner = new CloudPeriodicalScaner(Cloud.getInstance());
                cloud_scanner.start();
            }
        });
        request.execute();

        if (settings.app.enable_pin) {
            LockManager.getInstance().enableAppLock(this, AppLockActivity.class);
        }
        // After recreation with a section already chosen, the back stack is searched from the top
        // down and the first entry whose tag names a Screen fragment becomes current_screen. This
        // relies on setCurrentScreen naming each entry after its fragment tag.
        if (currentScreenSection >= 0 && current_screen == null) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                for (int i = manager.getBackStackEntryCount() - 1; i >= 0; --i) {
                    String tag = manager.getBackStackEntryAt(i).getName();
                    Fragment fragment = manager.findFragmentByTag(tag);
                    if (fragment instanceof Screen) {
                        current_screen = (Screen) fragment;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The bar is shown and the cloud item set before the starting screen is chosen, so that
        // selecting a bottom item works on a fully set up bar.
        setBottomTabBarVisibilityIfPossible(true);
        setCloudWebPageVisibility(settings.app.show_cloud_web_page);
        selectStartingScreen();
    }

    /**
     * Sets up the system UI hider on the decor view and makes a long press on the toolbar toggle a
     * debug overlay that is refreshed every 500 ms.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        systemUiHider = SystemUiHider.getInstance(this, getWindow().getDecorView(), 6);
        systemUiHider.setup();

        mToolbar.setLongClickable(true);
        mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press does nothing until the counter reaches 3.
                if (touchSecretCounter < 3) {
                    return false;
                }
                // The overlay view is inflated from its stub on first use only and reused
                // afterwards.
                if (null == debug_info_view) {
                    ViewStub stub = (ViewStub) findViewById(R.id.debug_stub);
                    debug_info_view = (TextView) stub.inflate();
                }

                // With no timer running the overlay is shown and refreshed every 500 ms starting
                // now. With one running, the long press hides the overlay and stops the timer.
                if (null == memTimer) {
                    debug_info_view.setVisibility(View.VISIBLE);
                    memTimer = new Timer("MemoryInfo");
                    memTimer.schedule(new TimerTask() {
                        // These fields keep their values across ticks, which lets the logcat
                        // process, its reader and the line buffer be reused between refreshes.
                        int  updateLogcatTimeout = 0;
                        Queue<String> queue = null;
                        Process process = null;
                        BufferedReader bufferedReader = null;
                        InputStream inputStream = null;

                        @Override
                        public void run() {
                            // The timer runs on its own thread, so the text is built and set
                            // inside a runnable posted to the view, which runs on the main thread.
                            debug_info_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    String mem = "Heap alloc "
                                            + StringUtils.readableFileSize(Runtime.getRuntime()
                                            .totalMemory()
                                            - Runtime.getRuntime().freeMemory());
                                    mem += " from "
                                            + StringUtils.readableFileSize(Runtime.getRuntime()
                                            .maxMemory());
                                    mem += "\nNative alloc "
                                            + StringUtils.readableFileSize(Debug.getNativeHeapAllocatedSize()
                                            - Debug.getNativeHeapFreeSize());

                                    // Above 8 the overlay shows the tail of logcat, and otherwise
                                    // it shows the thread count and, above 4, one line per thread.
                                    if (touchSecretCounter > 8) {
                                        if (null == process) {
                                            try {
                                                // "logcat -d" dumps the current log and exits. Its
                                                // output is read to the end once, and later ticks
                                                // find nothing new until the process is dropped and
                                                // started again.
                                                process = Runtime.getRuntime().exec("logcat -d");
                                                inputStream = process.getInputStream();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (null == bufferedReader) {
                                            bufferedReader = new BufferedReader(
                                                    new InputStreamReader(inputStream));
                                        }

                                        if (null == queue) {

                                            // keeps only the last 20 lines
                                            queue = new LinkedList<String>() {
                                                @Override
                                                public boolean add(String object) {
                                                    if (size() < 20) {
                                                        return super.add(object);
                                                    } else {
                                                        super.removeFirst();
                                                        return super.add(object);
                                                    }
                                                }
                                            };
                                        }

                                        String line = null;
                                        try {
                                            while ((line = bufferedReader.readLine()) != null) {
                                                queue.add(line + "\n");
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        mem += "\n" + queue.toString();
                                        // One tick adds 500. Above 10 the process and reader are
                                        // dropped once the total passes 10000, which happens on
                                        // the 21st tick (10500), and they are started again on the
                                        // next tick.
                                        updateLogcatTimeout += 500;
                                        if (touchSecretCounter > 10 && updateLogcatTimeout > 10000) {
                                            process = null;
                                            bufferedReader = null;
                                            updateLogcatTimeout = 0;
                                        }
                                    } else {
                                        try {
                                            mem += "\nThreads "
                                                    + MainActivity.thread_group.activeCount();

                                            if (touchSecretCounter>4) {
                                                // The array is sized from activeCount and then
                                                // filled by enumerate, so each live thread in the
                                                // group adds a line with its state and name.
                                                Thread[] threads = new Thread[MainActivity.thread_group.activeCount()];
                                                MainActivity.thread_group.enumerate(threads);

                                                for (Thread t : threads) {
                                                    mem += "\n["
                                                            + t.getState().toString() + "] "
                                                            + t.getName();
                                                }
                                            }

                                        } catch (Exception e) {

                                        }
                                    }
                                    debug_info_view.setTextSize(10);
                                    debug_info_view.setText(mem);
                                }
                            });
                        }
                    }, 0, 500);
                } else {
                    debug_info_view.setVisibility(View.GONE);
                    memTimer.cancel();
                    memTimer.purge();
                    memTimer = null;
                }
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        // Teardown order: mark the app as in the background, drop pending main-thread posts, stop
        // the cloud scanner, suspend subscriptions and the Tube, end the cloud connection, then
        // release the alarm streams. super.onStop runs last.
        isInForegroundApp = false;

        Timber.i("activity.onStop");
        if (MainActivity.user_interface_handler != null) {
            MainActivity.user_interface_handler.removeCallbacksAndMessages(null);
        }
        if (MainActivity.cloud_scanner != null)
            MainActivity.cloud_scanner.stop();

        if (MainActivity.subscriptions != null)
            MainActivity.subscriptions.suspend();

        tube.get().suspendAll();
        cloudConnectionManager.finish();

        if (alarmsUnreadCounterDisposable != null) {
            alarmsUnreadCounterDisposable.dispose();
            alarmsUnreadCounterDisposable = null;
        }
        if (alarmsWasReceivedOnce != null) {
            alarmsWasReceivedOnce.dispose();
            alarmsWasReceivedOnce = null;
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        isInForegroundApp = true;
        super.onStart();

        // Runs on every start. The unique work name keeps repeated starts from queueing duplicate
        // survey notifications.
        scheduleSurveyNotificationIfAny();

        Timber.i("activity.onStart");

        // The hider exists only after onPostCreate, so the first onStart may find it null.
        if (MainActivity.systemUiHider != null)
            MainActivity.systemUiHider.setup();

        // Below API 18 the window pans for the soft keyboard instead of using its default input
        // mode.
        if (MainActivity.currentAPI < Build.VERSION_CODES.JELLY_BEAN_MR2)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        RateAppDialog.onStart(this);
        RateAppDialog.showRateDialogIfNeeded(this);

        if (MainActivity.subscriptions != null)
            MainActivity.subscriptions.resume();

        // Pairs with cloudConnectionManager.finish in onStop.
        cloudConnectionManager.start();

        // The alarm item's visibility comes from the received-once stream, subscribed on the io
        // scheduler and observed on the main thread. The badge counter is observed on the main
        // thread. Both are disposed in onStop.
        if (FeatureToggleRegistry.isAlarmsEnabled()) {
            alarmsWasReceivedOnce = alarmsRepository.getAlarmsWasReceivedOnce()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateAlarmSectionVisibility);
            alarmsUnreadCounterDisposable = alarmsRepository.getTotalUnprocessedCount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateAlarmBadgeCounter);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Timber.i("activity.onRestart");
    }

    @Override
    protected void onResume() {
        // A new connectivity receiver is registered on each resume and unregistered in onPause.
        // The scanners resume here, which mirrors the pause calls in onPause.
        isInForegroundApp = true;
        availabilityReceiver = new NetworkAvailability.Receiver();
        registerReceiver(availabilityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
        SubscriptionWindow.getCloudSubscription().subscribe(this);

        Timber.i("activity.onResume");

        try {
            if (MainActivity.health_scanner != null)
                MainActivity.health_scanner.resume();

            if (MainActivity.channelsScanner != null)
                MainActivity.channelsScanner.resume();

            if (MainActivity.cloud_scanner != null)
                MainActivity.cloud_scanner.resume();

            // Called directly once with a null intent, without waiting for a connectivity
            // broadcast. Any exception here or in the resume calls is only printed.
            availabilityReceiver.onReceive(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        isInForegroundApp = false;
        // Unregisters the receiver registered in onResume.
        unregisterReceiver(availabilityReceiver);
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        Timber.i("activity.onPause");

        try {
            if (MainActivity.health_scanner != null)
                MainActivity.health_scanner.pause();

            if (MainActivity.channelsScanner != null)
                MainActivity.channelsScanner.pause();

            if (MainActivity.cloud_scanner != null)
                MainActivity.cloud_scanner.pause();

            // A running debug overlay is stopped and hidden when the activity pauses, and a later
            // long press starts it again.
            if (memTimer != null) {
                debug_info_view.setVisibility(View.GONE);
                memTimer.cancel();
                memTimer.purge();
                memTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so super.onPause always runs even if pausing a scanner throws.
            super.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        Timber.i("activity.onDestroy");
        // Reset first, so a later onCreate does not try to restore a screen from the back stack.
        MainActivity.currentScreenSection = -1;

        mConnection.cancelAllRequests();
        if (FeatureToggleRegistry.isAlarmsEnabled()) {
            getLifecycle().removeObserver(alarmsRepository);
        }
        if (keyboardEventListener != null) {
            getLifecycle().removeObserver(keyboardEventListener);
        }

        if (current_screen != null)
            current_screen = null;

        if (MainActivity.channelsScanner != null) {
            MainActivity.channelsScanner.stop();
            MainActivity.channelsScanner = null;
        }

        // The preloaded cloud screen is dropped together with the cloud scanner, so a new activity
        // builds its own.
        if (MainActivity.cloud_scanner != null) {
            MainActivity.cloud_scanner.stop();
            MainActivity.cloud_scanner = null;
            preloadedCloudScreen = null;
        }

        if (MainActivity.health_scanner != null) {
            MainActivity.health_scanner.stop();
            MainActivity.health_scanner = null;
        }

        super.onDestroy();

        // Cleared after super.onDestroy. With init false, the next instance runs the full onCreate
        // setup again.
        subscriptions = null;
        init = false;

        // Closes the billing client bound in onCreate. The field is cleared afterwards, so
        // billingManager is null for the rest of this instance's life.
        billingManager.close();
        billingManager = null;
    }

    /**
     * Uses default navigation parameters and sets only exclusive. Whether the screen replaces or
     * is added depends on the default of replaceScreen.
     */
    @Override
    public void setCurrentScreen(Screen current_screen, boolean exclusive) {
        Screen.NavigationParams params = new Screen.NavigationParams();
        params.exclusive = exclusive;
        setCurrentScreen(current_screen, params);
    }

    /**
     * Shows a screen either by replacing the container content or by adding it on top, and records
     * a back stack entry named after its tag. The static current_screen is switched before the
     * commit.
     */
    public void setCurrentScreen(Screen current_screen, Screen.NavigationParams params) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        int cnt = fragmentManager.getBackStackEntryCount();

        // Screens other than Wall2 are not pushed again when the top back stack entry already has
        // their class name. For example, with 3 entries and "BillingScreen" on top, showing
        // another BillingScreen returns at once. The check needs at least 2 entries.
        if (!(current_screen instanceof Wall2)) {
            FragmentManager.BackStackEntry entry = null;
            if (cnt > 1) {
                entry = fragmentManager.getBackStackEntryAt(cnt - 1);
            }
            if (entry != null) {
                if (entry.getName().equals(current_screen.getClass().getSimpleName()))
                    return;
            }
        }

        try {

            // An exclusive replace clears the whole back stack (null name, inclusive) after the
            // current screen's leave, so the new screen becomes the only entry.
            if (params.replaceScreen && params.exclusive && cnt > 0) {
                if (MainActivity.current_screen != null)
                    MainActivity.current_screen.leave();

                FragmentManagerUtils.popBackStackIgnoringAnimations(fragmentManager, null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Screen oldFragment = MainActivity.current_screen;
            MainActivity.current_screen = current_screen;
            String name = MainActivity.current_screen.getClass().getSimpleName();
            // A caller-supplied tag overrides the class name. selectScreen uses this to store the
            // wall as "root_wall".
            if (params.tag != null) {
                name = params.tag;
            }
            if (MainActivity.current_screen != null) {
                // Replace swaps the container content using the four animations from params. Add
                // keeps the old screen in place, hides its menu and caps its lifecycle at STARTED
                // so it does not stay resumed under the new one.
                if (params.replaceScreen) {
                    fragmentTransaction.setCustomAnimations(
                            params.enterAnimation,
                            params.exitAnimation,
                            params.popEnterAnimation,
                            params.popExitAnimation
                    ).replace(R.id.screen_container, MainActivity.current_screen, name);
                } else {
                    oldFragment.setMenuVisibility(false);
                    if (oldFragment.isAdded())
                        fragmentTransaction.setMaxLifecycle(oldFragment, Lifecycle.State.STARTED);
                    fragmentTransaction.add(R.id.screen_container, MainActivity.current_screen, name);
                }
                // The entry name equals the fragment tag. onCreate and navigateBack depend on this
                // when they look fragments up by entry name.
                fragmentTransaction.addToBackStack(name);
            }
            // Allowing state loss lets this run after the state was saved without throwing, but
            // such a transaction is missing from that saved state.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fragment through the first constructor returned by getConstructors, with no
     * arguments. Any reflection failure prints the trace and returns null.
     */
    public Fragment getScreen(Class<?> screenClass) {
        Constructor<?> screenConstructor = screenClass.getConstructors()[0];
        Fragment result = null;

        try {
            result = (Fragment) screenConstructor.newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A shown keyboard hides the bar and a hidden one shows it again, both unforced, so a forced
     * hide from a screen stays in effect.
     */
    @Override
    public void keyboardStateChanged(boolean visible) {
        setBottomTabBarVisibilityIfPossible(!visible);
    }

    /**
     * Reads current_screen without a null check, so it expects a screen to be set whenever
     * keyboard events are checked.
     */
    @Override
    public boolean shouldRegisterKeyboardEvent() {
        return current_screen.isFullscreen() || current_screen.isBottomBarShown();
    }

    /**
     * Delivered on the UI thread for events tagged Update, and passes the message text and its
     * critical flag to the update dialog.
     */
    @Subscribe(tagged = Subscribe.Tags.Update)
    @UiThread
    public void onCloudMessageEvent(CloudMessageAvailableEvent event) {
        RateAppDialog.showUpdateVersionDialogIfNeeded(this, event.message, event.critical);
    }

    @Subscribe
    @UiThread
    public void onCloudSessionAvailableEvent(SessionAvailableEvent event) {
        // Acts only when the online state changes. The last state starts as false, so a first
        // event while offline does nothing, and the first event while online starts alarm updates
        // and shows the filled cloud icon.
        boolean online = mCloud.isOnline();
        if (online == lastCloudOnlineStatus) {
            return;
        }
        lastCloudOnlineStatus = online;

        if (FeatureToggleRegistry.isAlarmsEnabled()) {
            if (online) {
                alarmsRepository.startUpdates();
            } else {
                alarmsRepository.stopUpdates();
            }
        }

        MenuItem cloudItem = bottomNavigationView.getMenu().findItem(R.id.menu_action_cloud);
        if (cloudItem != null) {
            cloudItem.setIcon(getDrawable(online ? R.drawable.ic_cloud : R.drawable.ic_cloud_outlined));
        }
    }

    /**
     * Looks up the drawer fragment by container id and binds it to the drawer layout.
     * onBackPressed and other callers use mNavigationBarFragment afterwards, so this must run
     * during onCreate.
     */
    protected void setUpNavigationDrawer() {
        mNavigationBarFragment = (TrassirNavigationBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationBarFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    /**
     * Switches section by selecting the bottom item. The selection reaches
     * onNavigationItemSelected and then selectScreen, so this is the usual way to change sections
     * in code. Unknown sections are ignored.
     */
    private void setSelectedAtBottomNavigation(int section) {
        int menuItemId = -1;
        switch (section) {
            case ScreenSectionWall:
                menuItemId = R.id.menu_action_wall;
                break;
            case ScreenSectionReview:
                menuItemId = R.id.menu_action_review;
                break;
            case ScreenSectionCloud:
                menuItemId = R.id.menu_action_cloud;
                break;
            case ScreenSectionAlarms:
                menuItemId = R.id.menu_action_alarms;
                break;
            case ScreenSectionSetup:
                menuItemId = R.id.menu_action_settings;
                break;
            default:
                return;
        }
        bottomNavigationView.setSelectedItemId(menuItemId);
    }

    private void selectScreen(int section) {
        selectScreen(section, null);
    }

    /**
     * Opens a section: it picks or creates the section's root screen, handles reselection of the
     * visible section, then clears the back stack and shows the screen. replacementScreen is used
     * only by the setup section.
     */
    private void selectScreen(final int section, Screen replacementScreen) {
        String tag = null;
        Screen newScreen = null;
        // Captured before the switch, because each case reassigns current_screen.
        Screen previousScreen = current_screen;
        // Health scan interval for the section. Every section uses update_healths_long_timeout
        // except setup, which uses update_healths_timeout. It is applied only when the section
        // actually changes.
        long wait = getResources().getInteger(R.integer.update_healths_long_timeout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean showScreen = false;
        Screen.NavigationParams params = new Screen.NavigationParams();
        switch (section) {
            case ScreenSectionWall: {
                Timber.i("Select screen wall");
                // Reselecting the wall clears its saved state and sets a tag, so a later step pops
                // back to the "root_wall" entry instead of rebuilding the screen.
                if (currentScreenSection == ScreenSectionWall) {
                    screen_history.clearWallState();
                    String guid = "root_wall";
                    tag = guid;
                }
                String guid = "root_wall";
                // An existing wall fragment is reused, otherwise a new one is made. It is always
                // stored under "root_wall", the tag channelSelected looks for.
                newScreen = (Screen) fragmentManager.findFragmentByTag(guid);
                if (null == newScreen)
                    newScreen = Wall2.newInstance();
                current_screen = newScreen;
                params.tag = guid;
                showScreen = true;
                break;
            }
            case ScreenSectionReview: {
                Timber.i("Select screen review");
                // Reselecting review resets the fullscreen index and the archive state kept for
                // this section.
                if (currentScreenSection == ScreenSectionReview) {
                    screen_history.reviewFullscreenIndex = -1;
                    screen_history.archiveStates.delete(ScreenSectionReview);
                    tag = ScreenReview.class.getSimpleName();
                }
                newScreen = (Screen) fragmentManager.findFragmentByTag(ScreenReview.class.getSimpleName());
                if (null == newScreen)
                    newScreen = new ScreenReview();
                current_screen = newScreen;
                showScreen = true;
                break;
            }
            case ScreenSectionAlarms: {
                Timber.i("Select screen alarms");
                // No tag is set for alarms, so reselecting this section never stops at the tag pop
                // below.
                String guid = ScreenAlarmCategories.class.getSimpleName();
                newScreen = (Screen) fragmentManager.findFragmentByTag(guid);
                if (null == newScreen)
                    newScreen = ScreenAlarmCategories.newInstance();
                current_screen = newScreen;
                showScreen = true;
                break;
            }
            case ScreenSectionSetup: {
                wait = getResources().getInteger(R.integer.update_healths_timeout);
                Timber.i("Select screen setup");
                String guid = ScreenSetup.class.getSimpleName();
                tag = guid;
                // An attached setup fragment wins over replacementScreen. A screen is only shown
                // when setup was already current or no setup fragment exists. Otherwise
                // current_screen is set and the method returns without a transaction.
                newScreen = (Screen) fragmentManager.findFragmentByTag(guid);
                if (newScreen != null) {
                    replacementScreen = newScreen;
                }
                if (replacementScreen == null)
                    replacementScreen = ScreenSetup.newInstance();
                current_screen = replacementScreen;
                showScreen = previousScreen instanceof ScreenSetup || newScreen == null;
                break;
            }
            case ScreenSectionCloud: {
                Timber.i("Select screen cloud");
                // The cloud section always reuses the single preloaded screen of this activity.
                newScreen = getPreloadedCloudScreen();
                current_screen = newScreen;
                showScreen = true;
                break;
            }
            default:
                return;
        }
        current_screen.setMenuVisibility(true);
        if (!showScreen) {
            return;
        }
        // Reselecting the visible screen goes back to its root. A NestedNavigation screen pops
        // itself. For other screens the back stack is popped to its root, and if the screen is
        // still added it is reassigned and nothing else happens.
        if (current_screen == previousScreen && current_screen.isAdded()) {
            if (current_screen instanceof NestedNavigation) {
                ((NestedNavigation) current_screen).popToRoot();
            } else {
                FragmentManagerUtils.popToRootIgnoringAnimations(fragmentManager);
                if (current_screen.isAdded()) {
                    current_screen.reassign();
                    return;
                }
            }
        }
        // For example, tapping the wall while a channel view sits above it calls
        // popBackStack("root_wall", 0), which leaves the wall entry on top without rebuilding it.
        if (currentScreenSection == section) {
            if (tag != null) {
                fragmentManager.popBackStack(tag, 0);
                return;
            }
        }
        currentScreenSection = section;

        if (MainActivity.health_scanner != null) {
            MainActivity.health_scanner.setTimeout(wait);
        }

        if (previousScreen != null) {
            previousScreen.leave();
        }

        // The back stack is cleared before the new screen is added, so each section starts from a
        // single root entry.
        try {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManagerUtils.popBackStackIgnoringAnimations(fragmentManager, null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (current_screen != null)
            setCurrentScreen(current_screen, params);
    }

    /**
     * Classifies a deep link by its first path segment. /a/42 gives VIEW_ALARM,
     * /home?type=money_statement gives MONEY, and no data, an empty path or anything else gives
     * UNKNOWN.
     */
    private IntentAction parseAction(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return IntentAction.UNKNOWN;
        }

        List<String> path = data.getPathSegments();
        if (path.isEmpty()) {
            return IntentAction.UNKNOWN;
        }

        String type = path.get(0);
        if (type.equals(TRASSIR_ACTION_VIEW_ALARM)) {
            return IntentAction.VIEW_ALARM;
        }

        if (type.equals(TRASSIR_ACTION_REDIRECT)) {
            String redirectType = data.getQueryParameter("type");

            if (TRASSIR_ACTION_TYPE_MONEY.equals(redirectType)) {
                return IntentAction.MONEY;
            }

            return IntentAction.UNKNOWN;
        }

        return IntentAction.UNKNOWN;
    }

    /**
     * Needs exactly two path segments with a numeric second one. /a/42 selects the alarms section
     * and then adds the details for alarm 42 on top of it. /a/x or /a/srv/ch return false, so
     * loadFromIntent tries the channel handler next.
     */
    private boolean showAlarmFromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        List<String> pathSegments = data.getPathSegments();
        if (pathSegments.size() != 2) {
            return false;
        }

        long alarmId;
        try {
            alarmId = Long.valueOf(pathSegments.get(ALARM_ID_SEGMENT_INDEX));
        } catch (NumberFormatException e) {
            return false;
        }

        setSelectedAtBottomNavigation(ScreenSectionAlarms);

        Screen alarmScreen = ScreenAlarmDetails.newInstance(alarmId);
        setCurrentScreen(alarmScreen, false);
        return true;
    }

    /**
     * Builds no screen itself. It stores the channel, and the archive time when a fourth segment
     * exists, in screen_history and then selects the wall. For example, /a/srv/ch/ts opens channel
     * ch of server srv with archive state at ts under key 0, and /a/srv/ch deletes that archive
     * state.
     */
    private boolean showChannelFromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        List<String> pathSegments = data.getPathSegments();
        int segmentsSize = pathSegments.size();
        if (segmentsSize < 3) {
            return false;
        }
        String serverGuid = pathSegments.get(SERVER_GUID_SEGMENT_INDEX);
        String channelUid = pathSegments.get(CHANNEL_GUID_SEGMENT_INDEX);
        String timestamp = null;
        if (segmentsSize > 3) {
            timestamp = pathSegments.get(TIMESTAMP_GUID_SEGMENT_INDEX);
        }
        ChannelId channelId = new ChannelId(channelUid, serverGuid);
        screen_history.wallVideoPagerState = new ScreenVideoPager.State(channelId);
        if (timestamp != null) {
            ScreenArchive.State archiveState = new ScreenArchive.State(channelId);
            archiveState.setDate(timestamp);
            screen_history.archiveStates.put(0, archiveState);
        } else {
            screen_history.archiveStates.delete(0);
        }
        // Reset to -1 so the following wall selection is not treated as a reselection. A
        // reselection would run clearWallState and erase the pager state just stored.
        currentScreenSection = -1;
        setSelectedAtBottomNavigation(ScreenSectionWall);
        return true;
    }

    /**
     * Handles a "show_server" command from extras. The extras are removed from the intent first,
     * so the same intent does not replay, and in the match case the activity intent is cleared as
     * well.
     */
    private boolean showServerFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            String command = bundle.getString(EXTRAS_ATTRIBUTE_COMMAND);
            String server_id = bundle.getString(EXTRAS_ATTRIBUTE_SERVER_ID);
            boolean is_from_cloud = bundle.getBoolean(EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD, false);

            intent.removeExtra(EXTRAS_ATTRIBUTE_COMMAND);
            intent.removeExtra(EXTRAS_ATTRIBUTE_SERVER_ID);
            intent.removeExtra(EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD);

            if (command != null && server_id != null && command.equals("show_server")) {
                Timber.i("activity.showServerFromIntent");

                setIntent(null);

                // Selecting the setup section makes current_screen a ScreenSetup, even when no
                // transaction follows, which the cast below relies on.
                setSelectedAtBottomNavigation(ScreenSectionSetup);

                Server server;
                // A server flagged as coming from the cloud is looked up among the cloud
                // connections, and any other server among the stored servers. Nothing is selected
                // when the lookup returns null.
                if (is_from_cloud)
                    server = settings.getServerConnection(server_id);
                else
                    server = settings.getStrongServer(server_id);

                if (server != null) {
                    ((ScreenSetup) current_screen).selectServer(server);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any intent with extras. An enabled cloud is disabled first and marked as a
     * user logout. When the stored user matches the account extra, the cloud is enabled again with
     * invalid-login handling suppressed and the wall opens. Otherwise the credentials are cleared
     * and cloud settings open.
     */
    private boolean processCloudGetStartedFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return false;
        }

        String account = bundle.getString(EXTRA_CLOUD_ACCOUNT, "");

        if (mCloud.enable) {
            mCloud.isUserLogout = true;
            mCloud.disable();
        }

        if (mCloud.getUser().equals(account)) {
            mCloud.shouldIgnoreInvalidLogin = true;
            mCloud.enable();
            showWallScreen();
        } else {
            mCloud.setCredentials("", "");
            navigateToSettings(ScreenSetup.SettingsScreen.CLOUD);
        }

        return true;
    }

    @Deprecated
    public void showCloudScreen() {
        setSelectedAtBottomNavigation(ScreenSectionCloud);
    }

    /**
     * Unless told to keep it, the saved wall state is cleared before the wall is selected.
     */
    public void showWallScreen(boolean saveWallState) {
        if (!saveWallState) {
            screen_history.clearWallState();
        }
        setSelectedAtBottomNavigation(ScreenSectionWall);
    }

    public void showWallScreen() {
        showWallScreen(false);
    }

    public void showSetupScreen() {
        setSelectedAtBottomNavigation(ScreenSectionSetup);
    }

    /**
     * The item's visibility is changed, and a layout requested, only when it differs from
     * alarmsAvailable.
     */
    public void updateAlarmSectionVisibility(boolean alarmsAvailable) {
        MenuItem alarmsMenuItem = bottomNavigationView.getMenu().findItem(R.id.menu_action_alarms);

        if (alarmsMenuItem.isVisible() != alarmsAvailable) {
            alarmsMenuItem.setVisible(alarmsAvailable);
            getWindow().getDecorView().requestLayout();
        }
    }

    /**
     * A positive count shows the number both in the drawer and on a bottom bar badge, creating the
     * badge when needed. Zero or less blanks the drawer counter and hides an existing badge
     * without creating one.
     */
    public void updateAlarmBadgeCounter(int counter) {
        if (counter > 0) {
            mNavigationBarFragment.setNavigationItemCounter(R.id.menu_action_alarms, String.valueOf(counter));

            BadgeDrawable badgeDrawable =
                    bottomNavigationView.getOrCreateBadge(R.id.menu_action_alarms);
            badgeDrawable.setVisible(true);
            badgeDrawable.setNumber(counter);
        } else {
            mNavigationBarFragment.setNavigationItemCounter(R.id.menu_action_alarms, "");

            BadgeDrawable alarmsMenuItemBadge = bottomNavigationView.getBadge(R.id.menu_action_alarms);
            if (alarmsMenuItemBadge != null) {
                alarmsMenuItemBadge.setVisible(false);
            }
        }
    }

    /**
     * Routes an intent to its handler by action and returns whether it led to navigation. On
     * false, selectStartingScreen chooses a default section. A VIEW_ALARM link tries the alarm
     * form first and falls back to the channel form.
     */
    private boolean loadFromIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_VIEW.equals(action)) {
                IntentAction type = parseAction(intent);
                switch (type) {
                    case VIEW_ALARM:
                        return showAlarmFromIntent(intent) || showChannelFromIntent(intent);
                    case MONEY:
                        onNavigationDrawerItemSelected(R.id.menu_action_money);
                        return true;
                    case UNKNOWN:
                        return false;
                }
            } else if (ACTION_SERVER_VIEW.equals(action)) {
                return showServerFromIntent(intent);
            } else if (ACTION_CLOUD_GET_STARTED.equals(action)) {
                return processCloudGetStartedFromIntent(intent);
            } else if (ACTION_ADD_CAMERA.equals(action)) {
                showWallScreen();
                return true;
            }
        }
        return false;
    }

    private void showWelcomeScreenIfNeed() {}

    public void selectStartingScreen() {

        // The intent is always processed, but a default section is chosen only when it was not
        // handled and no screen was restored. The wall is chosen when servers exist or the cloud
        // is enabled with a non-empty user, otherwise setup is chosen.
        if (!loadFromIntent(getIntent()) && current_screen == null) {
            boolean isAccountAuthoried = mCloud.enable && mCloud.user.length() > 0;
            if (settings.hasServers() || isAccountAuthoried) {
                setSelectedAtBottomNavigation(ScreenSectionWall);
            } else {
                Timber.i("Auto select setup screen");
                setSelectedAtBottomNavigation(ScreenSectionSetup);
            }
            showWelcomeScreenIfNeed();
        }
    }

    /**
     * Acts only when a cloud screen was already preloaded, so logging out never creates one.
     */
    public void logoutFromCloud() {
        if (this.preloadedCloudScreen != null) {
            getPreloadedCloudScreen().logoutFromCloud();
        }
    }

    /**
     * With more than one back stack entry it pops entries one at a time until the top entry's
     * fragment is a Screen, which becomes current with its menu shown. With fewer entries a back
     * press at the root asks for a second press.
     */
    @Override
    public void navigateBack() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                if (MainActivity.current_screen != null)
                    MainActivity.current_screen.leave();
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    // Runs immediately and flushes pending transactions, so the entry count read
                    // next reflects the pop.
                    fragmentManager.popBackStackImmediate();
                    fragmentManager.executePendingTransactions();
                    int i = fragmentManager.getBackStackEntryCount() - 1;

                    String name = fragmentManager.getBackStackEntryAt(i).getName();

                    Fragment f = fragmentManager.findFragmentByTag(name);

                    if (f instanceof Screen) {
                        MainActivity.current_screen = (Screen) f;
                        current_screen.setMenuVisibility(true);
                        break;
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first press shows a toast, and a second press within 2000 ms finishes the activity.
        if (MainActivity.doubleBackPressedConfirmed()) {
            Timber.i("Exit from app by user");
            finish();
        } else {
            Toast.makeText(this, R.string.exit_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void navigateByMenuItem(int menuItem) {
        onNavigationDrawerItemSelected(menuItem);
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // For the action bar's menu builder, the hidden mOptionalIconsVisible field is set by
        // reflection so overflow items show their icons. If the field is missing or not
        // accessible, a warning is logged and the menu opens without icons.
        if (featureId == Window.FEATURE_ACTION_BAR) {
            if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Field showIcon = menu.getClass().getDeclaredField("mOptionalIconsVisible");
                    showIcon.setAccessible(true);
                    showIcon.setBoolean(menu, true);
                } catch (IllegalAccessException e) {
                    Log.w(getClass().getName(), "onMenuOpened(" + featureId + ", " + menu + ")", e);
                } catch (NoSuchFieldException e) {
                    Log.w(getClass().getName(), "onMenuOpened(" + featureId + ", " + menu + ")", e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void navigateToSettings(ScreenSetup.SettingsScreen settingsScreen) {
        // Already on setup, only the content changes. Otherwise the setup section opens with a new
        // instance for the requested page, and the bottom item is only checked rather than
        // selected, so no second selection runs through the listener.
        if (null != current_screen && current_screen instanceof ScreenSetup) {
            ((ScreenSetup) current_screen).selectContent(settingsScreen);
        } else {
            selectScreen(ScreenSectionSetup, ScreenSetup.newInstance(settingsScreen));
            bottomNavigationView.getMenu().findItem(R.id.menu_action_settings).setChecked(true);
        }
    }

    /**
     * Ids that are visible bottom bar items count as roots.
     */
    private boolean isRootMenuId(int menuId) {
        MenuItem menuItem = bottomNavigationView.getMenu().findItem(menuId);
        return menuItem != null && menuItem.isVisible();
    }

    /**
     * Drawer items that also exist as visible bottom items are selected on the bottom bar, so they
     * follow the normal section path. The remaining ids open dialogs or push screens on top of the
     * current section.
     */
    public void onNavigationDrawerItemSelected(int menuItem) {
        if (isRootMenuId(menuItem)) {
            bottomNavigationView.setSelectedItemId(menuItem);
            return;
        }

        switch (menuItem) {
            case R.id.menu_action_chat:
                showSupportDialog();
                break;

            case R.id.menu_action_money:
                // Billing is pushed on top only when it is not already current.
                if (!(current_screen instanceof BillingScreen)) {
                    BillingScreen billingScreen = BillingScreen.newInstance();
                    setCurrentScreen(billingScreen, false);
                }
                return;

            case R.id.menu_action_info:
               new AboutDialog().show(getSupportFragmentManager(), "about");
               return;

            case R.id.menu_action_services:
                setCurrentScreen(new MyServicesView(), false);
                return;
            case R.id.menu_action_signin:
                if (!(current_screen instanceof ScreenCloud)) {
                    navigateToSettings(ScreenSetup.SettingsScreen.CLOUD);
                }
                break;
            case R.id.menu_action_signout:
                // Signing out goes through the cloud screen when it is current, and otherwise
                // disables the cloud directly and marks it as a user logout.
                Screen screen = current_screen;
                if (screen instanceof ScreenCloud) {
                    ScreenCloud cloudScreen = (ScreenCloud) screen;
                    cloudScreen.logoutFromCloud();
                } else {
                    mCloud.isUserLogout = true;
                    mCloud.disable();
                }
                return;
            default:
                break;
        }
    }

    /**
     * Each chat choice builds a view intent with that chat's link scheme and the account name from
     * resources, and starts it through the overridden startActivity.
     */
    public void showSupportDialog() {

        SupportDialog supportDialog = new SupportDialog();

        supportDialog.setOnChatSelectedListener(which -> {
            Intent intent = null;

            switch (which) {
                case VIBER:
                    String accountName = getString(R.string.viberSupportPublicAccount);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://pa?chatURI=" + accountName));
                    break;

                case TELEGRAM:
                    String botName = getString(R.string.telegramSupportBot);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + botName));
                    break;

                default:
                    break;
            }

            startActivity(intent);
        });

        supportDialog.show(getSupportFragmentManager(), "support");
    }

    @Override
    public void setNavigationButtonAsUp() {
        if (mNavigationBarFragment != null) {
            mNavigationBarFragment.setNavigationButtonAsUp();
        }
    }

    @Override
    public void setNavigationButtonAsHome() {
        if (mNavigationBarFragment != null) {
            mNavigationBarFragment.setNavigationButtonAsHome();
        }
    }

    @Override
    public void setNavigationBarStyle(int style) {
        // Unchanged styles are skipped. The style is stored before the action bar check, so it is
        // recorded even when there is no action bar.
        if (style == currentNavigataionBarStyle) return;
        currentNavigataionBarStyle = style;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        RelativeLayout.LayoutParams screenContainerLayoutParams =
                (RelativeLayout.LayoutParams) screenContainer.getLayoutParams();

        int alpha = 255;
        if (style == 0) {
            // content is placed below the toolbar
            boolean isCustomTitle = actionBar.getCustomView() != null;
            actionBar.setDisplayShowTitleEnabled(!isCustomTitle);
            actionBar.setDisplayShowCustomEnabled(isCustomTitle);
            // Style 0 puts the container below the toolbar and shows the title or the custom view,
            // whichever is set. Other styles align the container to the top under a transparent
            // toolbar with both hidden.
            screenContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.main_toolbar);
            screenContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            // content goes under a fully transparent toolbar
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            screenContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            screenContainerLayoutParams.removeRule(RelativeLayout.BELOW);
            alpha = 0;
        }

        screenContainer.setLayoutParams(screenContainerLayoutParams);
        // mutate() gives the toolbar background its own drawable state, so the alpha change does
        // not reach other users of the same drawable. 255 makes it opaque and 0 transparent.
        mToolbar.getBackground().mutate().setAlpha(alpha);
    }

    @Override
    public void setUndetectableDrawerZone(float x_min, float x_max) {
        // Touches whose x falls inside this range are not taken as drawer gestures, so screens can
        // keep horizontal swipes there.
        drawer.setUndetectableRange(x_min, x_max);
    }

    @Override
    public void clearUndetectableDrawerZone() {
        drawer.clearUndetectableRange();
    }

    @Override
    public boolean isDrawerOpen() {
        return mNavigationBarFragment != null && mNavigationBarFragment.isDrawerOpen();
    }

    @Override
    public void setNavigationProgress(float progress) {
        if (mNavigationBarFragment != null) {
            mNavigationBarFragment.setNavigationButtonProgress(progress);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Wraps the runnable in a background Request named after its class and runs it from the
     * request's handler. An optional queue name and a start delay above zero are passed to the
     * request. The other overloads use a null queue and a delay of 0.
     */
    public static void runOnBackgroundThread(final Runnable runnable, String queueName, long delay) {
        Request request = Connection.makeBackgroundRequest(runnable.getClass().getName());
        request.addHandler(new BaseResponseHandler() {
            @Override
            public void process(Response response) {
                runnable.run();
            }
        });
        if (queueName != null)
            request.setQueueName(queueName);
        if (delay > 0)
            request.setStartDelay(delay);
        request.execute();
    }

    public static void runOnBackgroundThread(final Runnable runnable, String queueName) {
        runOnBackgroundThread(runnable, queueName, 0L);
    }

    public static void runOnBackgroundThread(final Runnable runnable, long delay) {
        runOnBackgroundThread(runnable, null, delay);
    }

    /**
     * Lazily creates the single cloud screen of this activity, choosing web page mode from the
     * feature toggle on first use. It stays the same instance until onDestroy drops it.
     */
    private synchronized ScreenCloud getPreloadedCloudScreen() {
        if (this.preloadedCloudScreen == null) {
            boolean isCloudWebPageEnabled = FeatureToggleRegistry.isCloudWebPageEnabled(context);
            this.preloadedCloudScreen = ScreenCloud.newInstance(isCloudWebPageEnabled);
        }

        return this.preloadedCloudScreen;
    }

    public static void runOnBackgroundThread(final Runnable runnable) {
        runOnBackgroundThread(runnable, 0L);
    }

    /**
     * Called on the main thread the runnable runs inline and at once. From other threads it is
     * posted to the main looper. Both paths log a run longer than 10 ms.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (null != MainActivity.user_interface_handler && !isMainThread()) {
            MainActivity.user_interface_handler.post(new MainThreadRunnable(runnable));
        } else {
            new MainThreadRunnable(runnable).run();
        }
    }

    /**
     * Always posts, even from the main thread. The post is lost if onStop clears the handler
     * first.
     */
    public static void runOnMainThread(Runnable runnable, long delay) {
        if (null != MainActivity.user_interface_handler) {
            MainActivity.user_interface_handler.postDelayed(new MainThreadRunnable(runnable), delay);
        }
    }

    /**
     * Increments the shared counter and saves it with commit, a synchronous write. It needs the
     * static context to be set.
     */
    public static void increaseDebugSecretCounter() {
        ++MainActivity.touchSecretCounter;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_key_debug_secret_counter", MainActivity.touchSecretCounter);
        editor.commit();
    }

    /**
     * Always records the current time and returns whether the previous call was less than 2000 ms
     * ago. Calls at 0 and 1500 ms give false then true, and calls at 0 and 2500 ms give false both
     * times.
     */
    public static boolean doubleBackPressedConfirmed() {
        boolean result = MainActivity.touchToExitTime + 2000L > System.currentTimeMillis();
        MainActivity.touchToExitTime = System.currentTimeMillis();
        return result;
    }

    private boolean openGLES20Supported() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Before any activity set the static context, isTablet returns false and isPhoneDevice returns
     * true.
     */
    public static boolean isTablet() {
        return null != context && Utils.isTabletDevice(context);
    }

    public static boolean isPhoneDevice() {
        return null == context || Utils.isPhoneDevice(context);
    }

    /**
     * Reports whether the display's natural orientation is landscape, from the current rotation
     * and orientation. For example, rotation 90 while in portrait, or rotation 0 while in
     * landscape, returns true. It needs the static context.
     */
    public static boolean isTabletDefaultOrientation() {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();
        int rotation = wManager.getDefaultDisplay().getRotation();
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && ConfigurationUtils.isLandscape(
                configuration)) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && ConfigurationUtils.isPortrait(configuration));
    }

    /**
     * Does nothing until onPostCreate has created the hider.
     */
    public static void setFullscreenMode(boolean enabled) {
        if (systemUiHider != null) {
            systemUiHider.setFullscreenMode(enabled);
        }
    }

    static {
        // These load once, in the listed order, when the class is first initialized. A missing
        // library throws UnsatisfiedLinkError and the class then fails to initialize.
        System.loadLibrary("boost_thread");
        System.loadLibrary("boost_system");
        System.loadLibrary("avutil");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("native");
    }
    /**
     * Extra keys read, and then removed from the intent, by showServerFromIntent.
     */
    public static String EXTRAS_ATTRIBUTE_COMMAND = "ru.dssl.android.command";
    public static String EXTRAS_ATTRIBUTE_SERVER_ID = "ru.dssl.android.server_id";
    public static String EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD = "ru.dssl.android.server_from_cloud";
    public static int GOOGLE_PLAY_BILLING_INTENT_CODE = 1001;

    /**
     * While the style is 1, the display flags are left alone so the transparent toolbar stays
     * empty, but the title and custom view are still stored. After switching back to style 0,
     * setNavigationBarStyle shows the custom view if one is set.
     */
    private void updateActionBar(String title, View customView) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (currentNavigataionBarStyle != 1) {
                actionBar.setDisplayShowTitleEnabled(title != null);
                actionBar.setDisplayShowCustomEnabled(customView != null);
            }
            actionBar.setTitle(title);
            actionBar.setCustomView(customView);
        }
    }

    /**
     * Does nothing when remote config holds no survey. Otherwise it queues a notification job 25
     * seconds out, named by the survey URL. With KEEP, a new request is dropped while an
     * unfinished one with that name exists.
     */
    private void scheduleSurveyNotificationIfAny() {
        SurveyConfig surveyConfig = ConfigUtils.getSurveyConfig(remoteConfig);
        if (surveyConfig == null) {
            return;
        }

        OneTimeWorkRequest surveyNotificationRequest = new OneTimeWorkRequest.Builder(SurveyNotificationWorker.class)
                .setInitialDelay(25, TimeUnit.SECONDS)
                .setInputData(SurveyNotificationWorker.Companion.createInputData(surveyConfig))
                .build();

        mWorkManager.enqueueUniqueWork(
                surveyConfig.getUrl(),
                ExistingWorkPolicy.KEEP,
                surveyNotificationRequest
        );
    }

}
