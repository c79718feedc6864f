package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.setupPage;
import static dssl.client.jobs.RunningApp.signInToCloud;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.TrassirApiKt;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.preference.RegistratorDetails;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.cloud.confirmation.ConfirmationActivity;
import dssl.client.standin.CloudStandIn;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cloud account saved in the preferences logs in when the app starts and lists the account's
 * servers and cameras, in the app and in Setup's discovery; the cloud's message in the login reply
 * asks for an update.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudJobsTest {

    private final CloudStandIn standIn = new CloudStandIn();

    private int port;

    @Before
    public void setUp() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addUser("someone@example.com", "pass-2");
        standIn.addServer("user@example.com", "cloud-srv-1", "Warehouse", null).addChannel("w1", "Gate");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        standIn.addCamera("someone@example.com", "cam-dev-2", "Not mine", "PushCamera").addChannel("n1", "Other");
        port = standIn.start(0);
        signInToCloud(port, "user@example.com", "pass-1");
    }

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
    }

    @Test
    public void savedAccountLogsInAndListsItsServersAndCameras() throws Exception {
        startMain(launcherIntent());
        Cloud cloud = Cloud.getInstance();

        List<CloudTrassirModel> servers = waitFor(cloud::getTrassirModels, models -> !models.isEmpty());
        CloudCamera camera = waitFor(() -> cloud.getCameraByDeviceGuid("cam-dev-1"), c -> true);

        assertTrue(cloud.isOnline());
        assertEquals(1, servers.size());
        assertEquals("cloud-srv-1", servers.get(0).getGuid());
        assertNotNull(camera);
        assertEquals(null, cloud.getCameraByDeviceGuid("cam-dev-2"));
    }

    // job 51; servers on the LAN answer a multicast to a fixed group, which can't be kept on loopback
    @Test
    public void accountsServerIsListedInSetupDiscoveryAndAddedWhenPicked() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        CloudTrassirModel model = waitFor(() -> Cloud.getInstance().getTrassirModels(), models -> !models.isEmpty()).get(0);
        main.navigateToSettings(ScreenSetup.SettingsScreen.ADD_SERVER);
        ScreenSetupDiscovery discovery = waitFor(() -> setupPage(ScreenSetupDiscovery.class), Fragment::isResumed);

        Preference listed = waitFor(() -> discovery.findPreference(model.getConnectionKey()), p -> true);
        assertEquals("Warehouse [user@example.com]", listed.getTitle().toString());
        discovery.onPreferenceTreeClick(null, listed);

        assertTrue(MainActivity.settings.getServerConnection(model.getConnectionKey()) instanceof CloudTrassir);
        waitFor(() -> setupPage(RegistratorDetails.class), Fragment::isResumed);
    }

    @Test
    public void confirmationLinkConfirmsTheRegisteredAccountAndGetsStarted() throws Exception {
        // the registration form posts to the region's fixed host, so the account is registered here as it would
        String form = "{\"email\":\"new@example.com\",\"full_name\":\"New User\",\"password\":\"pass-3\",\"region\":\"eu\",\"is_autoconfirm\":\"false\"}";
        TrassirApiKt.trustTrassir(new OkHttpClient.Builder()).build().newCall(new Request.Builder()
                .url("https://127.0.0.1:" + port + "/register")
                .post(RequestBody.create(MediaType.get("application/json"), form)).build()).execute().close();
        String link = standIn.confirmationLink("new@example.com");

        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ViewFlipper page = confirmation.findViewById(R.id.content_flipper);
        waitFor(page::getDisplayedChild, shown -> shown == 1);
        assertTrue(standIn.account("new@example.com").isConfirmed());

        confirmation.findViewById(R.id.get_started_button).performClick();
        Intent started = shadowOf(confirmation).getNextStartedActivity();
        assertEquals("dssl.client.action.CLOUD_GET_STARTED", started.getAction());
        assertEquals("new@example.com", started.getStringExtra("dssl.client.extra.CLOUD_ACCOUNT"));
    }

    // job 64: the update prompt
    @Test
    public void cloudsMessageInTheLoginReplyShowsTheUpdateDialog() throws Exception {
        standIn.setMessage("Version 5 is out, please update", true);
        startMain(launcherIntent());

        AlertDialog update = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog::isShowing);
        assertEquals("Version 5 is out, please update", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_critical_update_title),
                ((TextView) update.findViewById(R.id.alertTitle)).getText().toString());
    }
}
