/*
 * Runs live video features of the app against a VideoServerStandIn that has one user and two
 * channels, the first with PTZ. Most tests start MainActivity, add the server through
 * RunningApp.addServer with the port chosen in setUp, and wait until it is online. The server's
 * channels are then stored in MainActivity.settings under its guid. Tests then call Server,
 * Channel or fetcher methods directly, and check the outcome in the server's recorded state or in
 * the app's files, notifications and database.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.preference.ListPreference;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.data.thumbnail.LocalServerChannelDataFetcher;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Health;
import dssl.client.restful.Server;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.preference.ScreenSetupApp;
import dssl.client.screens.wall.WallAdapter;
import dssl.client.standin.VideoServerStandIn;
import dssl.client.util.Utils;
import dssl.client.video.ReceiveScreenshotHandler;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.PtzFadingJoystick;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Live video jobs against a video server stand-in added through the Setup tab: PTZ, screenshots,
 * flip and rotate, favourites, the health and channel scanners and wall thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveVideoJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The guid srv-guid-1 is the key channelOf uses to read the app's stored channels.
     */
    private final VideoServerStandIn standIn = new VideoServerStandIn("srv-guid-1", "Office");
    /**
     * Stays null until a test starts the app through addServer or startMain.
     */
    private ActivityController<MainActivity> main;
    private int port;

    @Before
    public void setUp() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("operator", "secret");
        // Only cam-a has PTZ, so the PTZ tests drive that channel.
        standIn.addChannel("cam-a", "Entrance").ptz = true;
        standIn.addChannel("cam-b", "Parking");
        port = standIn.start(0);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Adds the server, waits for cam-a, then opens PTZ control and blocks until the handler's
     * complete runs, so the channel's ptz object is ready to drive.
     */
    private Channel openPtzOfCamA() throws Exception {
        Server server = addServer();
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);
        // A one-element array lets the anonymous handler set a flag that the enclosing method
        // polls.
        final boolean[] open = {false};
        server.openPtzControl(channel.id, new JsonResponseHandler() {
            @Override
            public void complete(Response response) {
                open[0] = true;
            }
        });
        waitFor(() -> open[0], o -> o);
        return channel;
    }

    @Test
    public void ptzPresetSavedInTheAppIsRecalledOnTheServer() throws Exception {
        Channel channel = openPtzOfCamA();

        // turn moves relative to the current position: from the start it reaches 4,2.
        channel.ptz.turn(4, 2);
        waitFor(() -> standIn.channel("cam-a").ptzPosition(), p -> p[0] == 4 && p[1] == 2);
        // Preset 7 is stored at 4,2; the null callback is fine because only the server's command
        // log is checked.
        channel.ptz.save_preset(7, null);
        waitFor(() -> standIn.channel("cam-a").ptzCommands(), c -> c.contains("preset_save"));
        channel.ptz.turn(3, 3);
        // 4 + 3 and 2 + 3 give 7,5, which shows the second turn added to the first.
        waitFor(() -> standIn.channel("cam-a").ptzPosition(), p -> p[0] == 7 && p[1] == 5);
        channel.ptz.goto_preset(7, null);
        // Recalling preset 7 brings the position back to the saved 4,2.
        waitFor(() -> standIn.channel("cam-a").ptzPosition(), p -> p[0] == 4 && p[1] == 2);
    }

    @Test
    public void ptzZoomSpeedThatRoundsToANewStepIsSentToTheServer() throws Exception {
        Channel channel = openPtzOfCamA();
        // The joystick wraps the channel's ptz object and sends zoom changes through it.
        PtzFadingJoystick joystick = new PtzFadingJoystick(channel.ptz);

        joystick.zoom(2f);
        // The third position value holds zoom; the first zoom of 2 moves it to 2.
        waitFor(() -> standIn.channel("cam-a").ptzPosition(), p -> p[2] == 2);
        // 2.7 rounds to 3, a new zoom step
        joystick.zoom(2.7f);
        // The second step of 3 adds to the first one: 2 + 3 = 5.
        waitFor(() -> standIn.channel("cam-a").ptzPosition(), p -> p[2] == 2 + 3);
    }

    @Test
    public void liveScreenshotIsSavedToTheScreenshotsFolder() throws Exception {
        byte[] frame = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        // The server returns these bytes as cam-b's frame.
        standIn.channel("cam-b").frame(frame);
        Server server = addServer();
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);

        // The handler is given the activity and the channel, and the saved file's name below
        // starts with the channel name.
        server.screenshot(channel.id, new ReceiveScreenshotHandler(main.get(), channel));

        File folder = new File(Utils.getScreenshotsFolderPath(main.get()));
        // Waits for exactly one file named after the channel, Parking, with the frame's length;
        // the byte comparison then shows it was saved unchanged.
        File[] saved = waitFor(() -> folder.listFiles((dir, name) -> name.startsWith("Parking_") && name.endsWith(".jpg")),
                files -> files.length == 1 && files[0].length() == frame.length);
        assertArrayEquals(frame, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void flipAndRotateAreReadFromTheServer() throws Exception {
        Server server = addServer();
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);
        // Before any update the channel starts unrotated.
        assertEquals(Channel.RotateOperations.OPERATION_ROTATE_0, channel.rotate_operation);
        // The server's values change after the channel was read, so only updateFliprotate can
        // bring them into the app.
        standIn.channel("cam-a").rotate = "rotate270";
        standIn.channel("cam-a").flip = "hmirror";

        server.updateFliprotate(channel.id, null);

        waitFor(() -> channel.rotate_operation, r -> r == Channel.RotateOperations.OPERATION_ROTATE_270);
        // The server's hmirror is expected to arrive as OPERATION_FLIP_V.
        waitFor(() -> channel.flip_operation, f -> f == Channel.FlipOperations.OPERATION_FLIP_V);
    }

    @Test
    public void favouriteChannelIsGroupedUnderFavouritesOnTheWall() throws Exception {
        addServer();
        Channel channel = waitFor(() -> channelOf("cam-b"), held -> true);

        channel.setFavourite(true);

        // isFavourite is looked up by channel id alone and already reflects setFavourite.
        assertTrue(Channel.isFavourite(channel.id));
        WallAdapter wall = new WallAdapter(context, null, 4);
        // startUpdates is paired with stopUpdates in finally, so the adapter is stopped even when
        // an assertion fails.
        wall.startUpdates();
        try {
            // Position 0 in the favourites group means cam-b heads it; -1 for cam-a means it is
            // not in that group.
            waitFor(() -> wall.getFlattenedPosition(channel.id, WallAdapter.GROUP_PREDEFINED_FAVORITES), at -> at == 0);
            assertEquals(-1, wall.getFlattenedPosition(channelOf("cam-a").id, WallAdapter.GROUP_PREDEFINED_FAVORITES));
        } finally {
            wall.stopUpdates();
        }
    }

    @Test
    public void badServerHealthIsReadAndNotified() throws Exception {
        // The server reports zero disks, and the test expects the app to treat this as bad health.
        standIn.health.put("disks", 0);
        Server server = addServer();

        // Health is stored per connection key; the wait ends once the zero-disks value has
        // arrived.
        Health health = waitFor(() -> MainActivity.settings.getServerHealth(server.connectionKey()), h -> h.disks == 0);
        // Two cameras online equals the number of channels added in setUp.
        assertEquals(2, health.cameras_online);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String bad = context.getString(R.string.notify_server_health_bad);
        // Scans every posted notification for the app's bad-health text, comparing as strings
        // since the extra holds a CharSequence.
        waitFor(() -> shadowOf(manager).getAllNotifications(), all -> {
            for (Notification n : all) {
                if (bad.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
            }
            return false;
        });
    }

    @Test
    public void channelAddedOnTheServerAppearsWhileTheAppStaysOpen() throws Exception {
        addServer();
        // Both channels from setUp must be stored before cam-c is added, so the new one can only
        // come from a later scan.
        waitFor(() -> MainActivity.settings.getServerChannels("srv-guid-1"), held -> held.size() == 2);
        standIn.addChannel("cam-c", "Yard");

        // the scanner asks again every update_channels_timeout (30 s) while the app stays open
        Channel added = waitFor(45, () -> channelOf("cam-c"), held -> true);
        // The name read back, Yard, shows the scan filled in the new channel.
        assertEquals("Yard", added.name);
    }

    @Test
    public void mainStreamChosenInAppSettingsIsWhatLiveVideoAsksFor() throws Exception {
        // Starts the app without adding a server, so ScreenSetup is the screen that comes up
        // first.
        main = startMain(launcherIntent());
        ScreenSetup setup = waitFor(() -> screen(ScreenSetup.class), Fragment::isResumed);
        ScreenSetupApp settingsScreen = new ScreenSetupApp();
        setup.navigateTo(settingsScreen);
        waitFor(() -> settingsScreen, Fragment::isResumed);
        ((ListPreference) settingsScreen.findPreference("preference_key_profile")).setValue("main");
        // The server is added after the profile is set to main, so the choice is already stored
        // when the video opens.
        Server server = RunningApp.addServer(port, "operator", "secret");
        waitFor(() -> server, Server::isOnline);
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);

        ScreenVideoPager pager = ScreenVideoPager.newInstance(new ChannelId[]{channel.id}, 0, true);
        Screen.NavigationParams onTop = new Screen.NavigationParams();
        onTop.replaceScreen = false;
        // With replaceScreen false the pager opens above the current screen.
        main.get().setCurrentScreen(pager, onTop);
        // The video view exists only once the pager's view is built; null keeps the wait going.
        VideoView2 video = waitFor(() -> pager.getView() == null ? null : (VideoView2) pager.getView().findViewById(R.id.video_view), shown -> true);
        // Robolectric's windows give no TextureView a surface: the display hands the video one
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);

        // Only main may be requested, and sub must never appear among the server's stream
        // requests.
        waitFor(() -> standIn.channel("cam-a").streamsAsked(), asked -> asked.contains("main"));
        assertFalse(standIn.channel("cam-a").streamsAsked().contains("sub"));
    }

    @Test
    public void wallThumbnailIsLoadedFromTheServer() throws Exception {
        byte[] frame = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        standIn.channel("cam-a").frame(frame);
        addServer();
        Channel channel = waitFor(() -> channelOf("cam-a"), held -> true);

        final Object[] result = {null};
        // Calls the Glide fetcher directly with the app's thumbnail API; the callback stores
        // either the buffer or the failure in one shared slot.
        new LocalServerChannelDataFetcher(channel.id, TrassirApp.getInstance().getAppComponent().getLocalThumbnailApi())
                .loadData(Priority.NORMAL, new DataFetcher.DataCallback<ByteBuffer>() {
                    @Override
                    public void onDataReady(ByteBuffer data) {
                        result[0] = data;
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                        result[0] = e;
                    }
                });

        // Any result ends the wait, and the assertion message prints a failure's exception.
        Object loaded = waitFor(() -> result[0], r -> true);
        assertTrue(String.valueOf(loaded), loaded instanceof ByteBuffer);
        ByteBuffer buffer = (ByteBuffer) loaded;
        // remaining() counts the bytes from the buffer's position to its limit, and all of them
        // are copied into the array.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        assertArrayEquals(frame, bytes);
    }

    /**
     * Looks up a channel in the app's stored list for this server; null until that list exists,
     * which keeps the waits going.
     */
    private static Channel channelOf(String guid) {
        Server.Channels channels = MainActivity.settings.getServerChannels("srv-guid-1");
        return channels == null ? null : channels.get(guid);
    }

    /**
     * Starts the app, adds the server with the user from setUp and returns it once online; each
     * call replaces main.
     */
    private Server addServer() throws Exception {
        main = startMain(launcherIntent());
        Server server = RunningApp.addServer(port, "operator", "secret");
        return waitFor(() -> server, Server::isOnline);
    }
}
