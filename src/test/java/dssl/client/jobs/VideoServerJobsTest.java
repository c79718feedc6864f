/*
 * Each test runs against the local video server `standIn`, set up with one user and two channels
 * and started on a free port before the app opens. The test then launches MainActivity and types
 * that port into Setup through `addServer`. From there it acts through the app's views or objects
 * and polls with `waitFor` until the app's settings, its screens or `standIn`'s own records show
 * the result. The helpers below drive calendar wheels by touch, read what they draw, find wall
 * rows and give archive screens a video surface. `main` is shared state: it is set by `addServer`
 * and ended by `tearDown`.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.archive.ArchiveControl;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.video.GpioControl;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.restful.Server;
import dssl.client.screens.wall.Wall2;
import dssl.client.screens.wall.WallAdapter;
import dssl.client.standin.VideoServerStandIn;
import dssl.client.widgets.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A video server typed into the Setup tab by host and port: the app logs in with the user and
 * password and takes the server's channels as its own; then its groups on the wall, its archive
 * and the app's reaction to connectivity.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoServerJobsTest {
    /**
     * Robolectric's application, used for resources, system services and broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The GUID given here is the one `channelOf` and the settings lookups use, and the name is the
     * group header the wall test clicks.
     */
    private final VideoServerStandIn standIn = new VideoServerStandIn("srv-guid-1", "Office");
    /**
     * The port `standIn` really bound, which `addServer` types into Setup.
     */
    private int port;
    /**
     * Stays null in a test that never adds a server, so `tearDown` only ends an activity that was
     * started.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // These statics hold the screen and section MainActivity last showed; clearing them makes
        // each test's activity start without a remembered screen.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        // The only account; tests that log in with "secret" succeed and the "wrong" password test
        // is refused.
        standIn.addUser("operator", "secret");
        standIn.addChannel("cam-a", "Entrance");
        standIn.addChannel("cam-b", "Parking");
        // Port 0 lets the system pick any free port, so tests never collide on a fixed one; the
        // bound port is returned.
        port = standIn.start(0);
    }

    @After
    public void tearDown() {
        // leaving the app ends the activity and its scanners
        if (main != null) main.pause().stop().destroy();
        // The server stops only after the activity is destroyed, so the app does not lose its
        // server while it is still running.
        standIn.stop();
    }

    @Test
    public void addedServerLogsInAndItsChannelsBecomeTheAppsChannels() throws Exception {
        Server server = addServer("operator", "secret");

        // The channels arrive after login, so the test polls until both are held rather than
        // reading them once.
        Server.Channels channels = waitFor(() -> MainActivity.settings.getServerChannels("srv-guid-1"),
                held -> held.size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("cam-a", "cam-b")), new TreeSet<>(channels.keySet()));
        // The server's id comes from the GUID the server reports, not from anything typed in
        // Setup.
        assertEquals("srv-guid-1", server.id);
        // Exactly one login: adding the server must not open a second session.
        assertEquals(1, standIn.sessionCount());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Server server = addServer("operator", "wrong");

        // The refusal is seen through `last_error`; the checks that follow assert that no session
        // was made and no channels were taken.
        waitFor(() -> server.last_error, error -> true);
        assertFalse(server.isOnline());
        assertEquals(0, standIn.sessionCount());
        assertTrue(MainActivity.settings.getServerChannels("srv-guid-1").isEmpty());
    }

    @Test
    public void gpioOutputSetInTheAppChangesTheServersOutput() throws Exception {
        // The output starts low, so a high state seen later can only come from the app.
        standIn.channel("cam-a").addGpioOutput("relay-1", "Gate relay", false);
        Server server = addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);

        // Asks the server for the channel's GPIO; the result lands in `channel.gpio`, which is
        // polled until it has connectors.
        server.openGpioControl(channel.id, null);
        GpioControl gpio = waitFor(() -> channel.gpio, control -> !control.isEmpty());
        assertEquals("Gate relay", gpio.gpio_connectors.get(0).name);
        // Set by the output's id, not by its display name checked just above.
        gpio.set_output_high("relay-1", null);

        // Checked on the server's side, so the request really had to reach it.
        waitFor(() -> standIn.channel("cam-a").gpioHigh("relay-1"), high -> high);
    }

    @Test
    public void archiveTimelineOfADayHoldsTheRecordedSeconds() throws Exception {
        // Yesterday's local midnight, so the record lies on a whole past day.
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis();
        // A five-minute record from 10:00:00 to 10:05:00, that is seconds 36000 to 36300 of the
        // day.
        standIn.channel("cam-b").addRecord(midnight + 10 * 3600 * 1000L, midnight + (10 * 3600 + 300) * 1000L);
        Server server = addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);

        // One-element arrays let the anonymous handler and the lambdas write results the test
        // reads later.
        final String[] token = {null};
        // An archive token for the channel's "archive_main" stream in "mjpeg"; the reply is JSON
        // with a "token" field.
        server.renewArchiveToken(channel.id, "archive_main", "mjpeg", "", new JsonResponseHandler() {
            @Override
            public void complete(Response response) {
                try {
                    token[0] = new JSONObject(response.received_string).getString("token");
                } catch (Exception e) {
                    // A bad reply fails the test at once instead of leaving the token null.
                    throw new AssertionError(e);
                }
            }
        });
        waitFor(() -> token[0], t -> true);

        final Records[] received = {null};
        // A separate control on a fresh Connection, driven directly and not through the archive
        // screen.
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
        // Channel, token and date are all set before `timeline(null)` is sent.
        control.setChannelId(channel.id);
        control.setToken(token[0]);
        // Midnight's milliseconds times 1000, so the date is given in microseconds.
        control.setCurrentDate(midnight * 1000L);
        control.timeline(null);

        Records records = waitFor(() -> received[0], r -> true);
        // Seconds of the day: 10 * 3600 + 150 = 36150 lies inside 36000..36300, while 35999 and
        // 36301 lie one second outside either end.
        assertTrue(records.hasRecordAtTime(10 * 3600 + 150));
        assertFalse(records.hasRecordAtTime(10 * 3600 - 1));
        assertFalse(records.hasRecordAtTime(10 * 3600 + 301));
    }

    @Test
    public void groupOpenedOnTheWallShowsOnlyThatGroupsChannels() throws Exception {
        addServer("operator", "secret");
        // Only cam-b is a favourite, yet the group opened below must still list both channels.
        waitFor(() -> channelOf("cam-b"), held -> true).setFavourite(true);
        BottomNavigationView tabs = main.get().findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.menu_action_wall);
        // The wall fragment is created after the tab is selected, so the test polls until it is
        // resumed.
        Wall2 wall = waitFor(() -> screen(Wall2.class), Fragment::isResumed);
        RecyclerView grid = wall.getView().findViewById(R.id.recycler_view);

        // The header row carries the server's name, "Office", from the constructor of `standIn`.
        waitFor(() -> headerTitled(grid, "Office"), header -> true).performClick();

        // The group opens as a new Wall2, so the test waits for an instance other than the tab's
        // wall.
        Wall2 group = waitFor(() -> screen(Wall2.class), shown -> shown != wall && shown.isResumed());
        assertEquals("Office", group.getScreenTitle());
        WallAdapter groupWall = (WallAdapter) ((RecyclerView) group.getView().findViewById(R.id.recycler_view)).getAdapter();
        // Both channels in server order, the non-favourite Entrance included.
        waitFor(() -> names(groupWall.getChannelList()), names -> names.equals(Arrays.asList("Entrance", "Parking")));
    }

    private AlertDialog openCalendar(ScreenArchive archive) throws Exception {
        // The archive has asked cam-b for a stream before the calendar opens; cam-b is fixed here,
        // so only archives on cam-b can use this helper.
        waitFor(() -> standIn.channel("cam-b").streamsAsked(), asked -> !asked.isEmpty());
        archive.getView().findViewById(R.id.btn_calendar).performClick();
        // The calendar is a dialog and not part of the fragment's views, so it is taken from
        // Robolectric's latest dialog.
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waiting until the seconds wheel is laid out means the wheels have sizes before they are
        // drawn or dragged.
        waitFor(() -> calendar.findViewById(R.id.sec), View::isLaidOut);
        return calendar;
    }

    @Test
    public void dateAndTimePickedInTheArchiveCalendarBecomeTheArchivePosition() throws Exception {
        // Local midnights of two days that both hold a record, so the date picked below has
        // archive on either side.
        long day13 = new GregorianCalendar(2021, Calendar.MARCH, 13).getTimeInMillis();
        long day14 = new GregorianCalendar(2021, Calendar.MARCH, 14).getTimeInMillis();
        standIn.channel("cam-b").addRecord(day13 + 10 * 3600 * 1000L, day13 + 11 * 3600 * 1000L);
        standIn.channel("cam-b").addRecord(day14 + 12 * 3600 * 1000L, day14 + 13 * 3600 * 1000L);
        addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);
        // opened at 12:00 of the 14th, as an alarm or a link opens it: local time written as UTC
        long noon = day14 + 12 * 3600 * 1000L + TimeZone.getDefault().getRawOffset();
        // The final true is passed through to `newInstance` as the test's last argument.
        ScreenArchive archive = openArchive(ScreenArchive.newInstance(channel.id, noon, true));
        AlertDialog calendar = openCalendar(archive);
        // Opened at noon of the 14th, the wheels show 14, March, 2021 and 12:00:00.
        assertShows(calendar.findViewById(R.id.day), "14");
        assertShows(calendar.findViewById(R.id.month), context.getResources().getStringArray(R.array.months)[Calendar.MARCH]);
        assertShows(calendar.findViewById(R.id.year), "2021");
        assertShows(calendar.findViewById(R.id.hour), "12");
        assertShows(calendar.findViewById(R.id.min), "00");
        assertShows(calendar.findViewById(R.id.sec), "00");
        // Day back one, hour back two, minute forward five: noon of the 14th becomes 10:05:00 of
        // the 13th, as checked below.
        turn(calendar.findViewById(R.id.day), -1);
        turn(calendar.findViewById(R.id.hour), -2);
        turn(calendar.findViewById(R.id.min), 5);
        // The test waits for Select to be enabled before clicking it.
        Button select = waitFor(() -> calendar.getButton(AlertDialog.BUTTON_POSITIVE), Button::isEnabled);
        select.performClick();
        // The dialog closes once the choice is applied.
        waitFor(() -> calendar, shown -> !shown.isShowing());

        TextView date = archive.getView().findViewById(R.id.tv_date);
        TextView time = archive.getView().findViewById(R.id.tv_time);
        // The archive shows the date as day-month-year with dashes and the time with spaced
        // colons.
        waitFor(() -> date.getText().toString(), "13-03-2021"::equals);
        waitFor(() -> time.getText().toString(), "10 : 05 : 00"::equals);
    }

    @Test
    public void monthTurnedFromThe31stToAShorterMonthStaysInThatMonth() throws Exception {
        // The 31st of a 31-day month, so turning the month back lands on November, which has only
        // 30 days.
        long day31 = new GregorianCalendar(2020, Calendar.DECEMBER, 31).getTimeInMillis();
        addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);
        long noon = day31 + 12 * 3600 * 1000L + TimeZone.getDefault().getRawOffset();
        ScreenArchive archive = openArchive(ScreenArchive.newInstance(channel.id, noon, true));
        AlertDialog calendar = openCalendar(archive);
        // Back one month: the day is expected to become 30 in November, not to roll over into
        // December.
        turn(calendar.findViewById(R.id.month), -1);
        Button select = waitFor(() -> calendar.getButton(AlertDialog.BUTTON_POSITIVE), Button::isEnabled);
        select.performClick();
        waitFor(() -> calendar, shown -> !shown.isShowing());

        TextView date = archive.getView().findViewById(R.id.tv_date);
        waitFor(() -> date.getText().toString(), "30-11-2020"::equals);
    }

    @Test
    public void hardwareArchiveButtonAsksTheServerForTheCamerasOwnArchive() throws Exception {
        // The server marks cam-a as having the camera's own archive.
        standIn.channel("cam-a").hardwareArchive = true;
        addServer("operator", "secret");
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);
        // Here `newInstance` takes true and false after the channel id, with no time given.
        ScreenArchive archive = openArchive(ScreenArchive.newInstance(channel.id, true, false));
        // The screen first asks for the ordinary "archive_main" stream.
        waitFor(() -> standIn.channel("cam-a").streamsAsked(), asked -> asked.contains("archive_main"));

        archive.getView().findViewById(R.id.button_hardware_archive).performClick();

        // The newest request, the last in the list, is the stream name followed by " hw".
        waitFor(() -> standIn.channel("cam-a").streamsAsked(), asked -> asked.get(asked.size() - 1).equals("archive_main hw"));
        assertEquals(context.getString(R.string.archive_hw), archive.getScreenTitle());
    }

    @Test
    public void lostConnectivityTakesTheServerOfflineAndItsReturnLogsInAgain() throws Exception {
        Server server = addServer("operator", "secret");
        // Online before the network drops, so the later offline state is caused by the broadcast.
        waitFor(() -> server, Server::isOnline);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored afterwards.
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        ShadowConnectivityManager connectivity = shadowOf(manager);

        // The mobile network is marked disconnected and no active network is left.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        connectivity.setActiveNetworkInfo(null);
        // The app learns of the change only through this broadcast, not by polling.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server, s -> !s.isOnline());

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Restoring the saved info with the same broadcast makes the network usable again.
        connectivity.setActiveNetworkInfo(mobile);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server, Server::isOnline);
        // More than one session means the app logged in anew rather than keeping the old session.
        assertTrue(standIn.sessionCount() > 1);
    }

    /** Checks that the wheel is on the screen across its width and draws its items within that width, the given one among them. */
    private static void assertShows(WheelView wheel, String item) {
        Rect visible = new Rect();
        // false means no part of the wheel is visible.
        assertTrue("the wheel is off the screen", wheel.getLocalVisibleRect(visible));
        // A full-width visible rect means the wheel is not clipped at either side.
        assertEquals(wheel.getWidth(), visible.width());
        // An off-screen bitmap of the wheel's size; only the text Robolectric records from this
        // draw is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> shown = new ArrayList<>();
        // Every drawText on the canvas is recorded, including items drawn outside the wheel's
        // bounds.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            // Only text starting at x from 0 up to the width counts, so an item drawn off to the
            // side is not taken as shown.
            if (text.x >= 0 && text.x < wheel.getWidth()) shown.add(text.text);
        }
        assertTrue(item + " among " + shown, shown.contains(item));
    }

    /** Drags the wheel by whole items, a positive count to later ones, and lets it go. */
    private static void turn(WheelView wheel, int items) {
        // Each item is taken as twice the text size tall; with text size 20 and one item forward,
        // dy is -40, a drag upward by 40 pixels.
        int dy = -items * wheel.getTextSize() * 2;
        // Down, move and up share one down time, so the wheel handles them as one gesture.
        long at = SystemClock.uptimeMillis();
        // a second between the moves keeps the release from being a fling
        wheel.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(at, at + 1000, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(at, at + 2000, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    /**
     * Only rows currently attached to the grid are searched, so null comes back until the header
     * is bound.
     */
    private static View headerTitled(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares the text as characters, whatever CharSequence type the view
            // holds.
            if (text != null && title.contentEquals(text.getText())) return text;
        }
        return null;
    }

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) names.add(channel.name);
        return names;
    }

    private static ScreenArchive openArchive(ScreenArchive opened) throws Exception {
        // The screen is placed first, and the archive is then taken from the app once it is
        // resumed.
        opened.placeInclusive();
        ScreenArchive archive = waitFor(() -> screen(ScreenArchive.class), Fragment::isResumed);
        // Robolectric's windows give no TextureView a surface: the display hands the video one
        VideoView2 video = archive.getView().findViewById(R.id.video_view);
        // A 640 by 360 surface is enough for the video view to start.
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        return archive;
    }

    private static Channel channelOf(String guid) {
        Server.Channels channels = MainActivity.settings.getServerChannels("srv-guid-1");
        // null while the server's channels are not yet stored, as well as for a GUID the server
        // lacks.
        return channels == null ? null : channels.get(guid);
    }

    private Server addServer(String user, String password) throws Exception {
        // Each call starts a new activity and keeps it in `main` for `tearDown`, so a test calls
        // this once.
        main = startMain(launcherIntent());
        // Returns the Server the app created for the typed port and account.
        return RunningApp.addServer(port, user, password);
    }
}
