package dssl.client.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.preference.RegistratorAccession;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as the tests run it: started from its launcher activity, which hands on to
 * MainActivity, and bounded waits on the work it does on background threads.
 */
public final class RunningApp {
    /**
     * This is the default bound of every wait. A job that waits on work repeating at this period
     * passes its own longer bound.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private static ActivityController<MainActivity> started;

    private RunningApp() {
    }

    /**
     * The check sees only non-null values. A probe gives null for "not yet".
     */
    public interface Check<T> {
        boolean test(T value);
    }

    /** Runs the main looper until the probe gives a value that passes the check. */
    public static <T> T waitFor(Callable<T> probe, Check<T> check) throws Exception {
        return waitFor(TIMEOUT_SECONDS, probe, check);
    }

    /** As waitFor, for work that the app holds longer than the usual wait. */
    public static <T> T waitFor(long seconds, Callable<T> probe, Check<T> check) throws Exception {
        // The deadline is measured on the monotonic clock, so changes to the wall clock do not
        // shorten or stretch it.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            // The probe runs on the test thread. Idling lets callbacks posted to the main looper
            // run first.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T value = probe.call();
            if (value != null && check.test(value))
                return value;
            // The probe runs once more after the deadline, so even a zero bound tries once.
            if (System.nanoTime() > deadline)
                throw new AssertionError("timed out, last value: " + value);
            // Background threads get time to progress between tries.
            Thread.sleep(20);
        }
    }

    /** Saves the cloud sign-in that the app makes on its start: the stand-in's host, an e-mail account and its password. */
    public static void signInToCloud(int port, String account, String password) {
        // commit, unlike apply, writes before returning. This must run before startMain for the
        // app to see the sign-in on its start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_key_cloud_host", "127.0.0.1:" + port)
                .putBoolean("preference_key_cloud_enable", true)
                .putString("preference_key_cloud_account", account)
                .putString("preference_key_cloud_password", password)
                .putString("preference_key_cloud_auth_type", "EMAIL")
                .commit();
    }

    /** Starts the app signed in to the cloud stand-in and waits until the cloud lists the device. */
    public static ActivityController<MainActivity> startInCloud(int port, String account, String password, String deviceGuid) throws Exception {
        signInToCloud(port, account, password);
        ActivityController<MainActivity> main = startMain(launcherIntent());
        waitFor(() -> Cloud.getInstance().getCameraByDeviceGuid(deviceGuid), camera -> true);
        return main;
    }

    /** A channel of a cloud camera, as the app names it. */
    public static ChannelId cloudChannel(String deviceGuid, String channelGuid) {
        ChannelId id = new ChannelId(channelGuid, deviceGuid);
        id.fromCloudCamera = true;
        return id;
    }

    /**
     * The phone trusts the certificate, as one installed on it: the clients that keep the
     * platform's trust accept it from now on.
     */
    public static void trustOnThePhone(X509Certificate certificate) throws Exception {
        // Loading with null makes an empty store that holds only this certificate.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("stand-in", certificate);
        File file = File.createTempFile("trusted", ".keystore");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The store password must match the trustStorePassword property set below.
            store.store(out, "stand-in".toCharArray());
        }
        // Only the path and password are set process-wide. The temp file is kept until the JVM
        // exits.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    /** The phone's trust as it was before trustOnThePhone. */
    public static void forgetTrusted() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the splash with the intent and MainActivity with what the splash hands on. */
    public static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        // The splash is always built, whatever component the intent named.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Robolectric only records the activity the splash starts, so MainActivity is built here
        // from that recorded intent.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), opened -> true);
        // This is kept so finishMain can end it.
        started = Robolectric.buildActivity(MainActivity.class, next).setup();
        return started;
    }

    /**
     * Ends the activity that startMain started in this test, as leaving the app does, so its
     * scanners stop; one of an earlier test's app is left as it is.
     */
    public static void finishMain() {
        // Robolectric makes a new application for each test. A controller under another
        // application belongs to an earlier test.
        if (started != null && started.get().getApplication() == RuntimeEnvironment.getApplication())
            started.pause().stop().destroy();
        // This is cleared even when that activity is left running.
        started = null;
    }

    /**
     * Types a video server into Setup's add-server form, which the started app shows first, and
     * gives the server that the app lists once the form is sent.
     */
    public static Server addServer(int port, String user, String password) throws Exception {
        ScreenSetup setup = waitFor(() -> screen(ScreenSetup.class), Fragment::isResumed);
        RegistratorAccession accession = new RegistratorAccession();
        setup.navigateTo(accession);
        waitFor(() -> accession, Fragment::isResumed);

        // Each field goes through its change listener, as typing does, so the form's checks and
        // saving apply.
        type(accession.findPreference("preference_key_registrator_host"), "127.0.0.1");
        type(accession.findPreference("preference_key_registrator_sdk_port"), String.valueOf(port));
        type(accession.findPreference("preference_key_registrator_username"), user);
        type(accession.findPreference("preference_key_registrator_password"), password);
        Preference add = accession.findPreference("preference_key_add_registrator");
        // The click listener is called directly; the preference has no view to click.
        add.getOnPreferenceClickListener().onPreferenceClick(add);

        // The result is the server listed once the form is sent, online or not. Callers wait for
        // isOnline or last_error themselves.
        return waitFor(() -> {
            final Server[] found = {null};
            MainActivity.settings.enumerateServers(new Settings.Visitor() {
                @Override
                public void look(Server s) {
                    // The last server visited is kept. With one server added, it is the one from
                    // the form.
                    found[0] = s;
                }
            }, true);
            return found[0];
        }, s -> true);
    }

    private static void type(Preference preference, String text) {
        // The text is set only when the listener accepts it. Each preference must be an
        // EditTextPreference with a change listener.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text))
            ((EditTextPreference) preference).setText(text);
    }

    /** The current screen, when it is of the given type. */
    public static <T> T screen(Class<T> type) {
        // Gives null when no screen is current or it is of another type, so waits repeat.
        return type.isInstance(MainActivity.current_screen) ? type.cast(MainActivity.current_screen) : null;
    }

    /** The page the Setup tab shows, when it is of the given type. */
    public static <T> T setupPage(Class<T> type) {
        ScreenSetup setup = screen(ScreenSetup.class);
        // Gives null while Setup is not current or shows no page.
        Fragment page = setup == null ? null : setup.getChildFragmentManager().findFragmentById(R.id.PreferenceHeaders);
        return type.isInstance(page) ? type.cast(page) : null;
    }
}
