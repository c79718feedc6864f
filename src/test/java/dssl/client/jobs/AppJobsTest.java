package dssl.client.jobs;

import static dssl.client.jobs.VideoServerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.preference.ScreenProtectionSettings;
import dssl.client.screens.preference.ScreenSetupApp;
import dssl.client.dialogs.AboutDialog;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's shell: PIN lock, deep links, the about dialog's debug counter, app settings and the
 * survey invitation.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.emptyMap());
    }

    //region 4: PIN lock

    @Test
    public void pinEnabledInProtectionSettingsLocksTheAppOnResume() throws Exception {
        ActivityController<MainActivity> controller = startMain(launcherIntent());
        MainActivity main = controller.get();
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        ScreenProtectionSettings protection = new ScreenProtectionSettings();
        setup.navigateTo(protection);
        waitFor(() -> protection, Fragment::isResumed);

        protection.onPreferenceTreeClick(null, protection.findPreference("preference_key_enable_pin"));
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        AppLockActivity enableScreen = Robolectric.buildActivity(AppLockActivity.class, enable).setup().get();
        enterPin(enableScreen, "1234");
        enterPin(enableScreen, "1234");
        assertTrue(enableScreen.isFinishing());
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(MainActivity.settings.app.enable_pin);

        controller.pause().stop().restart().start().resume();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        AppLockActivity lockScreen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        enterPin(lockScreen, "4321");
        assertFalse(lockScreen.isFinishing());
        enterPin(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
    }

    private static void enterPin(AppLockActivity screen, String pin) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText(pin);
        layout.getChildAt(2).performClick();
    }

    //endregion

    //region 5: deep link

    @Test
    public void channelLinkOpensThatChannel() throws Exception {
        ServerEntity server = new ServerEntity(1, "server-1", Registrator.TYPE_SERVER_LOCAL, "Office", "",
                "127.0.0.1", 8080, 555, "admin", "", null, null, true, false, false, true,
                new ServerStatistics());
        Executors.newSingleThreadExecutor().submit(() ->
                TrassirApp.Companion.getInstance().getAppComponent().getDatabase().getServersDao().insert(server)
        ).get(10, TimeUnit.SECONDS);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example.com/a/server-1/cam-7"));
        startMain(link);

        ScreenVideoPager pager = waitFor(() -> MainActivity.current_screen instanceof ScreenVideoPager
                ? (ScreenVideoPager) MainActivity.current_screen : null, Fragment::isResumed);
        assertEquals("cam-7", MainActivity.screen_history.wallVideoPagerState.getChannelIds()[0].channel);
        assertEquals("server-1", MainActivity.screen_history.wallVideoPagerState.getChannelIds()[0].server);
        assertNotNull(pager);
    }

    //endregion

    //region 62: about dialog

    @Test
    public void tapsOnTheAboutLogoRaiseTheDebugCounter() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        int before = MainActivity.touchSecretCounter;
        AboutDialog about = new AboutDialog();
        about.show(main.getSupportFragmentManager(), "about");
        ShadowLooper.idleMainLooper();

        about.getDialog().findViewById(dssl.client.R.id.trassir_logo).performClick();
        about.getDialog().findViewById(dssl.client.R.id.trassir_logo).performClick();

        assertEquals(before + 2, MainActivity.touchSecretCounter);
        assertEquals(before + 2, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("preference_key_debug_secret_counter", -1));
    }

    //endregion

    //region 60: application settings

    @Test
    public void healthNotificationLevelChosenInAppSettingsReachesTheApp() throws Exception {
        startMain(launcherIntent());
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        ScreenSetupApp settingsScreen = new ScreenSetupApp();
        setup.navigateTo(settingsScreen);
        waitFor(() -> settingsScreen, Fragment::isResumed);
        new NotificationHelper(context).createHealthsChannel();

        ((ListPreference) settingsScreen.findPreference("preference_key_health_notify_level")).setValue("off");

        assertEquals("off", MainActivity.settings.app.health_notification_level);
        assertNull(notifications().getNotificationChannel("healths"));
    }

    //endregion

    //region 71, 72: survey invitation and "don't show again"

    @Test
    public void surveyInvitationOpensTheSurveyAndOnceForgottenIsNotPostedAgain() throws Exception {
        String url = "https://survey.example.com/q1";
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("survey", "{\"url\":\"" + url
                + "\",\"title\":\"Survey\",\"text\":\"Tell us\",\"interval\":3600,\"due_date\":\"01.01.2100\","
                + "\"max_display_count\":3}"));
        startMain(launcherIntent());

        runPendingSurveyWork(url);
        Notification invitation = shadowOf(notifications()).getNotification("survey_tag", url.hashCode());
        assertNotNull(invitation);
        assertEquals(Uri.parse(url), shadowOf(invitation.contentIntent).getSavedIntent().getData());

        invitation.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications()).getNotification("survey_tag", url.hashCode()));
        // the show that the worker planned after the first one
        runPendingSurveyWork(url);
        assertNull(shadowOf(notifications()).getNotification("survey_tag", url.hashCode()));
    }

    /** Runs the survey's enqueued work as the job scheduler does once its delay is over, and waits for its end. */
    private void runPendingSurveyWork(String url) throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        WorkInfo pending = waitFor(() -> {
            for (WorkInfo info : work.getWorkInfosForUniqueWork(url).get())
                if (info.getState() == WorkInfo.State.ENQUEUED) return info;
            return null;
        }, info -> true);
        work.startWork(pending.getId().toString());
        waitFor(() -> work.getWorkInfoById(pending.getId()).get().getState(), WorkInfo.State::isFinished);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //endregion

    private Intent launcherIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        intent.setClass(context, SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), started -> true);
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
