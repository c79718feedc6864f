/*
 * Drives the running app under Robolectric against a CloudStandIn that holds two accounts, each
 * owning devices with channels, so a result can tell the signed-in account's data from the
 * other's. Each test points the app at the port chosen in setUp. It does this either by writing
 * the cloud host preference before startMain or through RunningApp.signInToCloud. It then polls
 * the UI, the Cloud singleton or the server's own records with waitFor until the asynchronous work
 * has landed. The accounts and devices are registered before start(0) binds the port, and tearDown
 * finishes the app before stopping the server.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.setupPage;
import static dssl.client.jobs.RunningApp.signInToCloud;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.TrassirApiKt;
import dssl.client.restful.Channel;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.preference.RegistratorDetails;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.cloud.confirmation.ConfirmationActivity;
import dssl.client.screens.wall.Wall2;
import dssl.client.screens.wall.WallAdapter;
import dssl.client.standin.CloudStandIn;

import java.util.ArrayList;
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
 * The cloud account typed into the Cloud tab signs in and lists the account's servers and cameras,
 * in the app and in Setup's discovery; the cloud's message in the login reply asks for an update.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudJobsTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets a server with only
     * the data setUp adds.
     */
    private final CloudStandIn standIn = new CloudStandIn();

    /**
     * start(0) lets the server pick any free port; every preference, sign-in and request URL in
     * the tests must use this value.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // MainActivity keeps its current screen and section in static fields that outlive one
        // activity, so they are cleared before each test to keep a previous test's screen from
        // being found.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        // The second account exists only to own the camera named Other, which the wall check
        // asserts is missing.
        standIn.addUser("user@example.com", "pass-1");
        standIn.addUser("someone@example.com", "pass-2");
        // The server belongs to the first account and is the single model getTrassirModels is
        // expected to return; the camera below gives the wall its Porch channel.
        standIn.addServer("user@example.com", "cloud-srv-1", "Warehouse", null).addChannel("w1", "Gate");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        standIn.addCamera("someone@example.com", "cam-dev-2", "Not mine", "PushCamera").addChannel("n1", "Other");
        // Port 0 asks for any free port, and the one actually bound is returned and kept.
        port = standIn.start(0);
    }

    @After
    public void tearDown() {
        // The app is finished before its server is stopped, the reverse of the order in setUp.
        finishMain();
        standIn.stop();
    }

    @Test
    public void signInButtonLogsInToTheTypedAccountListingItsCamerasAndThenSignsOut() throws Exception {
        BottomNavigationView tabs = openCloudTab();
        MaterialButton sign = signIn("user@example.com", "pass-1");
        Cloud cloud = Cloud.getInstance();
        // The button's label turning to Sign out is what marks the login as finished before the
        // wall is opened.
        waitFor(() -> sign.getText().toString(), "Sign out"::equals);

        tabs.setSelectedItemId(R.id.menu_action_wall);
        Wall2 wall = waitFor(() -> screen(Wall2.class), Fragment::isResumed);
        WallAdapter channels = (WallAdapter) ((RecyclerView) wall.getView().findViewById(R.id.recycler_view)).getAdapter();
        // Both parts must hold at once: Porch belongs to the signed-in account and Other to the
        // second one, so a list holding both would mean another account's cameras were listed.
        waitFor(() -> names(channels.getChannelList()), names -> names.contains("Porch") && !names.contains("Other"));
        // An empty model list is retried rather than failed, since the list fills asynchronously;
        // the one server from setUp must come first.
        List<CloudTrassirModel> servers = waitFor(cloud::getTrassirModels, models -> !models.isEmpty());
        assertEquals("cloud-srv-1", servers.get(0).getGuid());

        tabs.setSelectedItemId(R.id.menu_action_cloud);
        // The button is looked up again from the resumed ScreenCloud rather than reused from
        // signIn, since the tab switch may have rebuilt the view.
        MaterialButton signOut = waitFor(() -> screen(ScreenCloud.class), Fragment::isResumed).getView().findViewById(R.id.cloud_sign_button);
        assertEquals("Sign out", signOut.getText().toString());
        signOut.performClick();
        // Sign-out completes asynchronously, so the label is checked only after isOnline has
        // turned false.
        waitFor(cloud::isOnline, online -> !online);
        assertEquals("Sign in", signOut.getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheAppsMessageAndLeavesTheFieldsEditable() throws Exception {
        openCloudTab();
        // The password differs from the one registered for this account in setUp, so the login is
        // refused.
        signIn("user@example.com", "wrong");

        View form = screen(ScreenCloud.class).getView();
        TextView state = form.findViewById(R.id.cloud_connection_state);
        // The expected text is the app's own login-error string resource, not text taken from the
        // server's reply.
        waitFor(() -> state.getText().toString(), form.getContext().getString(R.string.server_error_login)::equals);
        // Both inputs stay enabled after the failure, so the user can correct them without leaving
        // the tab.
        assertTrue(((TextInputLayout) form.findViewById(R.id.cloud_editable_login)).getEditText().isEnabled());
        assertTrue(((TextInputLayout) form.findViewById(R.id.cloud_editable_password)).getEditText().isEnabled());
    }

    /** Starts the app with the stand-in as its cloud host and opens the Cloud tab. */
    private BottomNavigationView openCloudTab() throws Exception {
        // commit writes synchronously, so the host is stored before the activity starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_key_cloud_host", "127.0.0.1:" + port).commit();
        // startMain returns an activity controller; get() yields the MainActivity whose bottom
        // navigation is used.
        BottomNavigationView tabs = startMain(launcherIntent()).get().findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.menu_action_cloud);
        // Returns only once ScreenCloud is resumed, which signIn relies on to read its view.
        waitFor(() -> screen(ScreenCloud.class), Fragment::isResumed);
        return tabs;
    }

    /** Types the account into the Cloud tab's form and taps Sign in. */
    private static MaterialButton signIn(String account, String password) {
        // Precondition: a resumed ScreenCloud, as openCloudTab leaves it, since its view is read
        // at once.
        View form = screen(ScreenCloud.class).getView();
        ((TextInputLayout) form.findViewById(R.id.cloud_editable_login)).getEditText().setText(account);
        ((TextInputLayout) form.findViewById(R.id.cloud_editable_password)).getEditText().setText(password);
        MaterialButton sign = form.findViewById(R.id.cloud_sign_button);
        // Checking the label first makes sure the click signs in and does not sign out of a
        // session left from earlier.
        assertEquals("Sign in", sign.getText().toString());
        sign.performClick();
        // The same button is returned so callers can watch its label change.
        return sign;
    }

    /**
     * Maps channels to their names in list order, so the wait can test plain strings.
     */
    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) names.add(channel.name);
        return names;
    }

    // servers on the LAN answer a multicast to a fixed group, which can't be kept on loopback
    @Test
    public void accountsServerIsListedInSetupDiscoveryAndAddedWhenPicked() throws Exception {
        // Signing in through RunningApp before the app starts leaves the account ready when
        // MainActivity comes up.
        signInToCloud(port, "user@example.com", "pass-1");
        MainActivity main = startMain(launcherIntent()).get();
        // The first cloud server's model supplies the connection key that the discovery list and
        // the stored settings both use for it.
        CloudTrassirModel model = waitFor(() -> Cloud.getInstance().getTrassirModels(), models -> !models.isEmpty()).get(0);
        main.navigateToSettings(ScreenSetup.SettingsScreen.ADD_SERVER);
        ScreenSetupDiscovery discovery = waitFor(() -> setupPage(ScreenSetupDiscovery.class), Fragment::isResumed);

        // The check accepts any value, so this wait stands only for the preference appearing at
        // all.
        Preference listed = waitFor(() -> discovery.findPreference(model.getConnectionKey()), p -> true);
        // The title joins the server name from setUp with its owning account in square brackets.
        assertEquals("Warehouse [user@example.com]", listed.getTitle().toString());
        // Calls the click handler directly with the listed entry, as a tap on it would.
        discovery.onPreferenceTreeClick(null, listed);

        // Picking the entry stores a CloudTrassir under the same key, and the details page for it
        // then opens.
        assertTrue(MainActivity.settings.getServerConnection(model.getConnectionKey()) instanceof CloudTrassir);
        waitFor(() -> setupPage(RegistratorDetails.class), Fragment::isResumed);
    }

    @Test
    public void confirmationLinkConfirmsTheRegisteredAccountAndGetsStarted() throws Exception {
        // the registration form posts to the region's fixed host, so the account is registered here as it would
        String form = "{\"email\":\"new@example.com\",\"full_name\":\"New User\",\"password\":\"pass-3\",\"region\":\"eu\",\"is_autoconfirm\":\"false\"}";
        // The response is closed straight away, since only the account the request registers is
        // used later.
        TrassirApiKt.trustTrassir(new OkHttpClient.Builder()).build().newCall(new Request.Builder()
                .url("https://127.0.0.1:" + port + "/register")
                .post(RequestBody.create(MediaType.get("application/json"), form)).build()).execute().close();
        // The link for the new account comes from the server, and is opened below as an
        // ACTION_VIEW intent, the way the activity is reached from outside the app.
        String link = standIn.confirmationLink("new@example.com");

        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ViewFlipper page = confirmation.findViewById(R.id.content_flipper);
        // Child 1 of the flipper is the page shown after confirming, so the wait ends when the
        // flipper switches to it.
        waitFor(page::getDisplayedChild, shown -> shown == 1);
        // The flag is read from the server's account record, so it shows the app made the
        // confirming request and did not only switch pages.
        assertTrue(standIn.account("new@example.com").isConfirmed());

        confirmation.findViewById(R.id.get_started_button).performClick();
        // getNextStartedActivity hands back the intent the click started without running it, so
        // its action and extra can be read.
        Intent started = shadowOf(confirmation).getNextStartedActivity();
        assertEquals("dssl.client.action.CLOUD_GET_STARTED", started.getAction());
        assertEquals("new@example.com", started.getStringExtra("dssl.client.extra.CLOUD_ACCOUNT"));
    }

    @Test
    public void cloudsMessageInTheLoginReplyShowsTheUpdateDialog() throws Exception {
        // The second argument marks the message as critical, which the dialog's critical-update
        // title below confirms.
        standIn.setMessage("Version 5 is out, please update", true);
        signInToCloud(port, "user@example.com", "pass-1");
        startMain(launcherIntent());

        // The dialog comes up asynchronously after the login reply, so the latest dialog is polled
        // until it is showing.
        AlertDialog update = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog::isShowing);
        assertEquals("Version 5 is out, please update", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // alertTitle is the appcompat id of the AlertDialog's title view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_critical_update_title),
                ((TextView) update.findViewById(R.id.alertTitle)).getText().toString());
    }
}
