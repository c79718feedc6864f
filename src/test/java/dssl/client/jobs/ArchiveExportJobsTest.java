/*
 * Drives a cloud camera channel's archive export end to end through the real app, with
 * CloudStandIn as the cloud and a VideoServerStandIn as the camera's recorder. Before each test,
 * setUp signs in and orders a tariff. It then hands the tube the relay connections that make the
 * recorder reachable, and waits until the channel carries the export capability. That order
 * matters: the export bit only appears after the tariff and the recorder session both exist. The
 * tests then call ArchiveExportManager and watch its LiveData state, the saved file, the
 * notifications and the recorder's task counters.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.forgetTrusted;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.signInToCloud;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.trustOnThePhone;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.cloud.export.ArchiveExportManager;
import dssl.client.cloud.export.ArchiveExportManager.ExportState;
import dssl.client.network.Tube;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.standin.CloudStandIn;
import dssl.client.standin.VideoServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Export of a paid cloud camera channel's archive and its cancelling, run against the cloud stand-in
 * and the camera's cloud recorder (a server stand-in). The native tube is played by the test: it
 * reports the tube up and the relayed recorder connected on the recorder's port.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {ArchiveExportJobsTest.ScanningMediaScanner.class, ArchiveExportJobsTest.NativeTube.class})
public class ArchiveExportJobsTest {

    /** The device's media scanner: a scanned file gets its media store entry. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Reports completion at once, on the caller's thread, for the first path only; a null
            // callback or an empty paths array would throw here.
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    /** The native tube numbers its connections from 1. */
    @Implements(Tube.class)
    public static class NativeTube {
        /**
         * Static, so one count is shared by every Tube instance in the process.
         */
        private static int sessions;

        @Implementation
        protected int makeConnectionIndex() {
            // Pre-increment makes the first connection 1, which is why setUp can wait for an
            // acceptor id above zero.
            return ++sessions;
        }
    }

    /** The device's media store, with no earlier entry to replace. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final CloudStandIn cloudStandIn = new CloudStandIn();
    private final VideoServerStandIn recorder = new VideoServerStandIn("rec-1", "Recorder");
    private final ChannelId porch = cloudChannel("cam-dev-1", "p1");
    private long tenOClock;
    private Cloud cloud;
    private ArchiveExportManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears static screen state so a screen left by an earlier test does not steer navigation
        // in this one.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        // Without a provider for this authority, media store calls made while saving the export
        // would not resolve.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Ten o'clock yesterday, so the one-hour record added below lies wholly before today.
        day.add(Calendar.DAY_OF_MONTH, -1);
        tenOClock = day.getTimeInMillis();
        recorder.addChannel("p1", "Porch").addRecord(tenOClock, tenOClock + 3600 * 1000L);
        recorder.plain = true;
        // The returned port is the one later reported to the tube as the relayed recorder's port.
        int recorderPort = recorder.start(0);
        // The balance must cover the tariff added below, priced 5.0.
        cloudStandIn.addUser("user@example.com", "pass-1").balance = 1000;
        cloudStandIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera", recorder);
        cloudStandIn.addTariff(7, "Archive 7 days", "archive", 5.0, 7);
        int port = cloudStandIn.start(0);
        // the phone trusts the cloud stand-in's certificate, as one installed on it: the worker
        // asks the node for the task with the platform's trust
        trustOnThePhone(cloudStandIn.certificate());
        signInToCloud(port, "user@example.com", "pass-1");
        startMain(launcherIntent());
        cloud = Cloud.getInstance();
        manager = TrassirApp.getInstance().getAppComponent().getArchiveExportManager();

        // Behind the gate: the channel is free until the user orders a tariff for it.
        waitFor(() -> MainActivity.settings.getChannel(porch), c -> true);
        // Zero here means the export bit is clear while no tariff is ordered.
        assertEquals(0, MainActivity.settings.getChannel(porch).getArchiveCapabilities() & Channel.CHANNEL_CAPABILITIES_EXPORT);
        // Sends one device entry binding resource p1 to tariff 7, the id registered by addTariff
        // above.
        cloud.serviceEdit(new JSONArray().put(new JSONObject().put("device_guid", "cam-dev-1")
                        .put("services", new JSONArray().put(new JSONObject().put("resource_guid", "p1").put("tariff_id", 7)))),
                "/service-add", cloud.getCameraByDeviceGuid("cam-dev-1"));
        waitFor(() -> MainActivity.settings.getChannel(porch).tariff, tariff -> !tariff.isEmpty());

        // The camera's recorder is reached through the tube; the test plays the native side.
        CloudCamera device = (CloudCamera) MainActivity.settings.getStrongConnection(porch, false);
        recorder.addUser("user@example.com", device.generatePasswordFromCloudSid());
        // The manager's private tube is the one whose native callbacks are played below.
        Tube tube = ReflectionHelpers.getField(manager, "tube");
        cloud.willBeStartStreamCameraChannel(porch);
        // The always-true predicate makes this a wait only for the tube's loop to be obtainable
        // before callbacks are fed to it.
        waitFor(() -> ReflectionHelpers.getField(tube, "tubeloop"), loop -> true);
        ReflectionHelpers.callInstanceMethod(tube, "onTubeAvailable");
        // The session number comes from NativeTube.makeConnectionIndex, so it starts at 1.
        int session = waitFor(() -> device.acceptorId, id -> id > 0);
        // The same session is reported connected twice, each time with the recorder's HTTP port
        // and its video port.
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callInstanceMethod(tube, "onConnectedFromRelay", ClassParameter.from(int.class, session),
                    ClassParameter.from(int.class, recorderPort), ClassParameter.from(int.class, recorder.videoPort()));
        }
        // A non-empty sid means the app has logged in to the recorder through the relay.
        waitFor(device::getCurrentSid, sid -> !sid.isEmpty());
        // The recorder reports the export right; with the tariff the channel may export.
        Channel paid = waitFor(() -> MainActivity.settings.getChannel(porch),
                c -> (c.getArchiveCapabilities() & Channel.CHANNEL_CAPABILITIES_EXPORT) != 0);
        // With a tariff, the channel no longer counts as a free cloud channel.
        assertFalse(Channel.isFreeCloudChannel(paid, porch));
    }

    @After
    public void tearDown() {
        // Stops the app before its servers go away, then drops the installed certificate so the
        // next test starts untrusted.
        finishMain();
        cloudStandIn.stop();
        recorder.stop();
        forgetTrusted();
    }

    @Test
    public void exportedClipIsSavedOnThePhoneWithTheRecordedRangeAndASuccessNotification() throws Exception {
        // The range is 10:01 to 10:04 yesterday, in microseconds: (tenOClock + 60 000 ms) × 1000
        // and (tenOClock + 240 000 ms) × 1000.
        LiveData<ExportState> states = manager.enqueueExport(porch, (tenOClock + 60 * 1000L) * 1000, (tenOClock + 240 * 1000L) * 1000, false, false);

        // Success and Cancelled are singletons, so identity comparison is used; Download is
        // checked by type.
        waitFor(states::getValue, state -> state == ExportState.Success.INSTANCE);
        File[] saved = exportFolder().listFiles();
        assertEquals(1, saved.length);
        // The same range exported again straight from the recorder gives the bytes the phone holds.
        String task = recorder.createExportTask("p1", (tenOClock + 60 * 1000L) * 1000, (tenOClock + 240 * 1000L) * 1000);
        assertArrayEquals(download(task), Files.readAllBytes(saved[0].toPath()));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // orElse(null) turns "no success notification" into an assertion failure that compares
        // against null.
        assertEquals(context.getString(R.string.archive_export_success), shadowOf(notifications).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)))
                .filter(text -> text.equals(context.getString(R.string.archive_export_success))).findFirst().orElse(null));
    }

    @Test
    public void cancelledExportCancelsTheRecordersTaskAndLeavesNoFile() throws Exception {
        // Slows the recorder's export so the cancel lands while the state is still Download.
        recorder.exportPauseMillis = 1500;
        // The whole recorded hour, tenOClock to tenOClock + 3 600 000 ms, in microseconds.
        LiveData<ExportState> states = manager.enqueueExport(porch, tenOClock * 1000, (tenOClock + 3600 * 1000L) * 1000, false, false);
        waitFor(states::getValue, state -> state instanceof ExportState.Download);

        manager.cancelExport(porch);
        waitFor(states::getValue, state -> state == ExportState.Cancelled.INSTANCE);
        // The cancel must reach the recorder as a cancelled task, not just stop the local
        // download.
        waitFor(recorder::cancelledExports, cancelled -> cancelled == 1);
        // Any partly written file must be removed after the cancel.
        waitFor(() -> exportFolder().list(), files -> files.length == 0);
    }

    private File exportFolder() {
        // The same Movies subfolder, named by archive_export_folder, that the export writes into.
        return new File(android.os.Environment.getExternalStorageDirectory(),
                android.os.Environment.DIRECTORY_MOVIES + "/" + context.getString(R.string.archive_export_folder));
    }

    private byte[] download(String task) throws Exception {
        // Uses the app's current recorder sid, so it only works after setUp has seen a non-empty
        // sid.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + recorder.port()
                + "/jit-export-download?sid=" + MainActivity.settings.getStrongConnection(porch, false).getCurrentSid()
                + "&task_id=" + task).openConnection();
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            // Copies 16 KiB at a time; read returns -1 at the end and never 0 with this non-empty
            // buffer, so the loop ends only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
