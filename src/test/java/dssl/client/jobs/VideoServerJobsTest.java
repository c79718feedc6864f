package dssl.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.archive.ArchiveControl;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.video.GpioControl;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.preference.RegistratorAccession;
import dssl.client.standin.VideoServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A video server typed into the Setup tab by host and port: the app logs in with the user and
 * password and takes the server's channels as its own.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoServerJobsTest {
    private static final long TIMEOUT_SECONDS = 30;

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoServerStandIn standIn = new VideoServerStandIn("srv-guid-1", "Office");
    private int port;

    @Before
    public void setUp() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("operator", "secret");
        standIn.addChannel("cam-a", "Entrance");
        standIn.addChannel("cam-b", "Parking");
        port = standIn.start(0);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void addedServerLogsInAndItsChannelsBecomeTheAppsChannels() throws Exception {
        Server server = addServer("operator", "secret");

        Server.Channels channels = waitFor(() -> MainActivity.settings.getServerChannels("srv-guid-1"),
                held -> held.size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("cam-a", "cam-b")), new TreeSet<>(channels.keySet()));
        assertEquals("srv-guid-1", server.id);
        assertEquals(1, standIn.sessionCount());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Server server = addServer("operator", "wrong");

        waitFor(() -> server.last_error, error -> true);
        assertFalse(server.isOnline());
        assertEquals(0, standIn.sessionCount());
        assertTrue(MainActivity.settings.getServerChannels("srv-guid-1").isEmpty());
    }


    @Test
    public void gpioOutputSetInTheAppChangesTheServersOutput() throws Exception {
        standIn.channel("cam-a").addGpioOutput("relay-1", "Gate relay", false);
        Server server = addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);

        server.openGpioControl(channel.id, null);
        GpioControl gpio = waitFor(() -> channel.gpio, control -> !control.isEmpty());
        assertEquals("Gate relay", gpio.gpio_connectors.get(0).name);
        gpio.set_output_high("relay-1", null);

        waitFor(() -> standIn.channel("cam-a").gpioHigh("relay-1"), high -> high);
    }

    @Test
    public void archiveTimelineOfADayHoldsTheRecordedSeconds() throws Exception {
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis();
        standIn.channel("cam-b").addRecord(midnight + 10 * 3600 * 1000L, midnight + (10 * 3600 + 300) * 1000L);
        Server server = addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);

        final String[] token = {null};
        server.renewArchiveToken(channel.id, "archive_main", "mjpeg", "", new JsonResponseHandler() {
            @Override
            public void complete(Response response) {
                try {
                    token[0] = new JSONObject(response.received_string).getString("token");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        waitFor(() -> token[0], t -> true);

        final Records[] received = {null};
        ArchiveControl control = new ArchiveControl(new Connection());
        control.addArchiveTimelineListener(new ArchiveListener.TimelineListener() {
            @Override
            public void onChangeIntervals(ArrayList<Interval> intervals) {
            }

            @Override
            public void onChangeRecords(Records records) {
                received[0] = records;
            }
        });
        control.setChannelId(channel.id);
        control.setToken(token[0]);
        control.setCurrentDate(midnight * 1000L);
        control.timeline(null);

        Records records = waitFor(() -> received[0], r -> true);
        assertTrue(records.hasRecordAtTime(10 * 3600 + 150));
        assertFalse(records.hasRecordAtTime(10 * 3600 - 1));
        assertFalse(records.hasRecordAtTime(10 * 3600 + 301));
    }

    private static Channel channelOf(String guid) {
        Server.Channels channels = MainActivity.settings.getServerChannels("srv-guid-1");
        return channels == null ? null : channels.get(guid);
    }

    private Server addServer(String user, String password) throws Exception {
        ScreenSetup setup = openSetup();
        RegistratorAccession accession = new RegistratorAccession();
        setup.navigateTo(accession);
        waitFor(() -> accession, Fragment::isResumed);

        type(accession.findPreference("preference_key_registrator_host"), "127.0.0.1");
        type(accession.findPreference("preference_key_registrator_sdk_port"), String.valueOf(port));
        type(accession.findPreference("preference_key_registrator_username"), user);
        type(accession.findPreference("preference_key_registrator_password"), password);
        Preference add = accession.findPreference("preference_key_add_registrator");
        add.getOnPreferenceClickListener().onPreferenceClick(add);

        Server server = waitFor(() -> {
            final Server[] found = {null};
            MainActivity.settings.enumerateServers(new Settings.Visitor() {
                @Override
                public void look(Server s) {
                    found[0] = s;
                }
            }, true);
            return found[0];
        }, s -> true);
        assertNotNull(server);
        return server;
    }

    private static void type(Preference preference, String text) {
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text))
            ((EditTextPreference) preference).setText(text);
    }

    private ScreenSetup openSetup() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), intent -> true);
        Robolectric.buildActivity(MainActivity.class, next).setup();
        return waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
    }

    public interface Check<T> {
        boolean test(T value);
    }

    public static <T> T waitFor(Callable<T> probe, Check<T> check) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T value = probe.call();
            if (value != null && check.test(value))
                return value;
            if (System.nanoTime() > deadline)
                throw new AssertionError("timed out, last value: " + value);
            Thread.sleep(20);
        }
    }
}
