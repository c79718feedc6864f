package dssl.client.jobs;

import static dssl.client.jobs.VideoServerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.preference.ScreenProtectionSettings;
import dssl.client.dialogs.AboutDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
 * The app's shell: PIN lock, deep links and the about dialog's debug counter.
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
