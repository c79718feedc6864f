package dssl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.wall.Wall2;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher activity loads the settings cache and hands on to MainActivity, which
 * opens the Setup tab when nothing is configured and the Wall when a server is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric gives each test a fresh application, so freshInstallOpensSetupTab starts with no
     * saved server.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetScreens() {
        // MainActivity keeps its screen in static fields, which outlive one test
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
    }

    @Test
    public void freshInstallOpensSetupTab() throws Exception {
        MainActivity main = startFromLauncher();

        // With nothing configured, the Setup tab is the one selected.
        assertEquals(R.id.menu_action_settings, bottomNavigation(main).getSelectedItemId());
        assertTrue(MainActivity.current_screen instanceof ScreenSetup);
        // alarms are off in the app's feature toggles, so their tab stays hidden
        assertFalse(bottomNavigation(main).getMenu().findItem(R.id.menu_action_alarms).isVisible());
    }

    @Test
    public void savedServerOpensWall() throws Exception {
        ServerEntity server = new ServerEntity(1, "server-1", Registrator.TYPE_SERVER_LOCAL, "Office", "",
                "127.0.0.1", 8080, 555, "admin", "", null, null, true, false, false, true,
                new ServerStatistics());
        // Room refuses the main thread
        Executors.newSingleThreadExecutor().submit(() ->
                TrassirApp.Companion.getInstance().getAppComponent().getDatabase().getServersDao().insert(server)
        ).get(10, TimeUnit.SECONDS);

        MainActivity main = startFromLauncher();

        assertEquals(R.id.menu_action_wall, bottomNavigation(main).getSelectedItemId());
        assertTrue(MainActivity.current_screen instanceof Wall2);
    }

    private MainActivity startFromLauncher() throws InterruptedException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher activity must be the splash.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = null;
        // If nothing starts within 20 s, next stays null and the assertion below fails with a
        // NullPointerException.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // the cache loads on background threads while the splash fades in on the main looper
        while (next == null && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The sleep lets the background loading threads advance between looper runs.
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // setup takes MainActivity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static BottomNavigationView bottomNavigation(MainActivity main) {
        return main.findViewById(R.id.bottom_navigation);
    }
}
