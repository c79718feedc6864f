/*
 * Drives the app's cloud screens end to end against a local cloud server that each test seeds with
 * accounts, cameras, channels and a share before the app is started signed in to it. Each test
 * acts on real views, menus and dialogs, then uses waitFor, which takes a supplier and a condition
 * on its value and returns that value, to wait for the app's asynchronous results. Screen state is
 * static on MainActivity and remote config defaults are process-wide, so setUp clears the screen
 * state before the app starts and tearDown clears both after it closes. Assertions check the app's
 * views and state as well as what the server then holds.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.startInCloud;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.billing.BillingScreen;
import dssl.client.dialogs.ChangeTariffDialog;
import dssl.client.dialogs.EnableTrialDialog;
import dssl.client.dialogs.PromoTariffEndingDialog;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SwitchScreenHistory;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.screens.cloudchannel.ScreenChannelSetup;
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;
import dssl.client.screens.preference.CloudCameraDetails;
import dssl.client.screens.preference.ScreenSetupHeaders;
import dssl.client.screens.wall.Wall2;
import dssl.client.standin.CloudStandIn;
import dssl.client.widgets.FlowChannelPreview;
import dssl.client.widgets.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud screens run through the app against the cloud stand-in: sign-out, camera details, channel
 * settings, blocking a sharing user, the trial and promo-ending prompts and the tariff prompt of
 * the archive export.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudScreensJobsTest {

    /**
     * Robolectric's application, used to resolve string resources and to read default shared
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server and
     * accounts.
     */
    private final CloudStandIn standIn = new CloudStandIn();
    private MainActivity main;
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive the activity, so a screen or history left by an
        // earlier test would otherwise be seen by the newly started app.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        MainActivity.screen_history = new SwitchScreenHistory();
        // The signed-in account owns cam-dev-1, whose vendor, model and two channels are what the
        // camera details test expects to see.
        standIn.addUser("user@example.com", "pass-1");
        CloudStandIn.Device porch = standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera");
        porch.vendor = "Hikvision";
        porch.model = "DS-2CD1043";
        porch.addChannel("p1", "Porch").addChannel("p2", "Yard");
        // A second account owns cam-dev-9 and shares it with the signed-in account with VIEW and
        // HEALTH, which makes it a guest camera for that account.
        standIn.addUser("owner@example.com", "pass-2");
        standIn.addCamera("owner@example.com", "cam-dev-9", "Shop", "PushCamera").addChannel("s1", "Till");
        standIn.share("owner@example.com", "user@example.com", "cam-dev-9", "VIEW", "HEALTH");
        // The port returned here is the one the app is pointed at below, and the plus-address test
        // reuses it through port().
        int port = standIn.start(0);
        // get() blocks until the app has started and signed in to this server, so each test begins
        // with a running MainActivity.
        main = startInCloud(port, "user@example.com", "pass-1", "cam-dev-1").get();
        // The app's own cloud instance, read by the tests to check sign-out and which cameras are
        // known.
        cloud = Cloud.getInstance();
    }

    @After
    public void tearDown() {
        // The activity is closed before the server it talks to is stopped.
        finishMain();
        standIn.stop();
        // a new process starts with no remembered screens or config defaults
        MainActivity.screen_history = new SwitchScreenHistory();
        // The promo test sets a config default, and clearing the defaults keeps it from reaching
        // later tests.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.emptyMap());
    }

    /**
     * Selects the settings tab, waits for the setup screen to resume, then waits for its header
     * fragment to list cam-dev-1, which shows the cloud cameras have loaded.
     */
    private ScreenSetupHeaders openSetupHeaders() throws Exception {
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.menu_action_settings);
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        return waitFor(() -> (ScreenSetupHeaders) setup.getChildFragmentManager().findFragmentById(R.id.PreferenceHeaders),
                headers -> headers.findPreference("cam-dev-1") != null);
    }

    @Test
    public void signingOutFromTheDrawerDropsTheCloudCamerasFromSetup() throws Exception {
        ScreenSetupHeaders headers = openSetupHeaders();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Runs the sign-out menu item as a tap on it would.
        drawer.getMenu().performIdentifierAction(R.id.menu_action_signout, 0);

        // Waits for the camera row to leave the still-open headers before checking that the cloud
        // is off, the camera and its channels are dropped, and the stored flag is false.
        waitFor(() -> headers.findPreference("cam-dev-1") == null, gone -> gone);
        assertFalse(cloud.enable);
        assertNull(cloud.getCameraByDeviceGuid("cam-dev-1"));
        assertEquals(0, MainActivity.settings.getServerChannels("cam-dev-1").size());
        // The default of true makes this pass only if sign-out wrote false, not when the key is
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_key_cloud_enable", true));
    }

    @Test
    public void cameraDetailsShowTheVendorModelAndChannelsTheCloudReports() throws Exception {
        ScreenSetupHeaders headers = openSetupHeaders();
        // The row is clicked only once enabled, through its click listener rather than a view tap.
        Preference camera = waitFor(() -> headers.findPreference("cam-dev-1"), Preference::isEnabled);
        camera.getOnPreferenceClickListener().onPreferenceClick(camera);

        // The details fragment is added beside the headers in the setup screen's child fragment
        // manager and is found by type, as the test has no tag or id for it.
        CloudCameraDetails details = waitFor(() -> {
            for (Fragment f : headers.getParentFragment().getChildFragmentManager().getFragments())
                if (f instanceof CloudCameraDetails) return (CloudCameraDetails) f;
            return null;
        }, Fragment::isResumed);
        assertEquals("Hikvision", details.findPreference("preference_key_camera_vendor").getSummary());
        assertEquals("DS-2CD1043", details.findPreference("preference_key_camera_model").getSummary());
        // the channels category holds the camera's channel flow under the camera's id
        Preference flow = details.findPreference("cam-dev-1");
        // Waits until the flow holds one preview per channel, two for p1 and p2.
        FlowLayout channels = waitFor(() -> (FlowLayout) flow.getView(null, null), view -> view.getChildCount() == 2);
        Set<String> shown = new HashSet<>();
        // Collected into a set, so the check ignores the order the previews are laid out in.
        for (int i = 0; i < channels.getChildCount(); i++) shown.add(((FlowChannelPreview) channels.getChildAt(i)).channel_id.channel);
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), shown);
    }

    /**
     * Places a channel setup screen for the given cloud channel, waits for it to resume and
     * returns the row container of its settings buttons.
     */
    private LinearLayout channelSettings(String device, String channel) throws Exception {
        ScreenChannelSetup setup = ScreenChannelSetup.newInstance(cloudChannel(device, channel));
        setup.placeInclusive();
        waitFor(() -> setup, Fragment::isResumed);
        return setup.getView().findViewById(R.id.cloud_channel_buttons_list);
    }

    /**
     * Reads each row's label in display order, so the caller can check both which options appear
     * and their order.
     */
    private List<String> channelOptions(String device, String channel) throws Exception {
        LinearLayout buttons = channelSettings(device, channel);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++)
            options.add(((TextView) buttons.getChildAt(i).findViewById(R.id.cloud_enter_settings_text)).getText().toString());
        return options;
    }

    @Test
    public void channelSettingsOfferOwnerActionsForOwnCameraAndGuestActionsForSharedOne() throws Exception {
        // List equality checks order too: the owner of cam-dev-1 gets six options, ending with
        // deleting the device.
        assertEquals(Arrays.asList(context.getString(R.string.change_tarrif), context.getString(R.string.share_with_another_user),
                context.getString(R.string.publish), context.getString(R.string.camera_specifics), context.getString(R.string.health_history),
                context.getString(R.string.delete_device)), channelOptions("cam-dev-1", "p1"));

        // Leaves the owner's setup screen before the guest camera's screen is placed.
        main.navigateBack();
        // The shared camera must be known to the cloud before its settings are opened.
        waitFor(() -> cloud.getCameraByDeviceGuid("cam-dev-9"), c -> true);
        assertEquals(Arrays.asList(context.getString(R.string.camera_specifics), context.getString(R.string.health_history),
                context.getString(R.string.block_user)), channelOptions("cam-dev-9", "s1"));
    }

    @Test
    public void blockingTheUserWhoSharedACameraEndsTheirShare() throws Exception {
        waitFor(() -> cloud.getCameraByDeviceGuid("cam-dev-9"), c -> true);
        // Index 2 is the third guest row, which the previous test shows is the block-user option.
        channelSettings("cam-dev-9", "s1").getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // grantedRights turns null once the server has dropped the share, which is the outcome
        // this test checks.
        waitFor(() -> standIn.grantedRights("owner@example.com", "user@example.com", "cam-dev-9") == null, ended -> ended);
    }

    @Test
    public void blockingASharingUserWithAPlusInTheAddressEndsTheirShare() throws Exception {
        // Same flow as the test above, but the owner's address has a plus in it.
        standIn.addUser("shop+owner@example.com", "pass-3");
        standIn.addCamera("shop+owner@example.com", "cam-dev-8", "Kiosk", "PushCamera").addChannel("k1", "Door");
        standIn.share("shop+owner@example.com", "user@example.com", "cam-dev-8", "VIEW", "HEALTH");
        // the app lists a newly shared camera when it starts again
        finishMain();
        // Restarts against the same server and port, so the new share is in the camera list.
        main = startInCloud(standIn.port(), "user@example.com", "pass-1", "cam-dev-8").get();
        channelSettings("cam-dev-8", "k1").getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> standIn.grantedRights("shop+owner@example.com", "user@example.com", "cam-dev-8") == null, ended -> ended);
    }

    private ScreenVideoPager openPorchVideo() throws Exception {
        // A pager over the single channel p1, starting at index 0.
        ScreenVideoPager pager = ScreenVideoPager.newInstance(new ChannelId[]{cloudChannel("cam-dev-1", "p1")}, 0, true);
        // on top of the wall, as a tap on its tile opens it
        Screen.NavigationParams onTop = new Screen.NavigationParams();
        // With replaceScreen false the pager is pushed over the current screen, so a back press
        // returns to the wall.
        onTop.replaceScreen = false;
        main.setCurrentScreen(pager, onTop);
        return waitFor(() -> pager, Fragment::isResumed);
    }

    /**
     * Reads p1's viewCount from the app's channel_statistics table and gives 0 when p1 has no row
     * yet.
     */
    private long porchViews() {
        try (Cursor views = TrassirApp.getInstance().appComponent.getDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT viewCount FROM channel_statistics WHERE guid = ?", new Object[]{"p1"})) {
            return views.moveToFirst() ? views.getLong(0) : 0;
        }
    }

    @Test
    public void trialInvitationOnTheMostViewedChannelLeadsToItsTariff() throws Exception {
        // The account is given a PROMO_INVITE info message before the video opens.
        standIn.account("user@example.com").infoMessages.add("PROMO_INVITE");
        ScreenVideoPager first = openPorchVideo();
        // The first opening records one view of p1 and shows no trial invitation.
        waitFor(this::porchViews, views -> views == 1);
        assertNull(first.getChildFragmentManager().findFragmentByTag("enableTrial"));
        // Back to the wall, so the pager can be opened again.
        main.onBackPressed();

        ScreenVideoPager second = openPorchVideo();
        // On the second opening, with p1's view already counted, the trial dialog appears, and its
        // subscribe button should lead to the channel's tariff change screen.
        EnableTrialDialog trial = waitFor(() -> (EnableTrialDialog) second.getChildFragmentManager().findFragmentByTag("enableTrial"),
                dialog -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        trial.getDialog().findViewById(R.id.button_subscribe).performClick();
        waitFor(() -> MainActivity.current_screen, screen -> screen instanceof ScreenChannelTariffChange);
    }

    @Test
    public void promoEndingWarningOnTheWallIsResetByRefillWhichOpensBilling() throws Exception {
        standIn.account("user@example.com").infoMessages.add("PROMO_END_WARNING");
        // The config value is set with its quotes as written; the test expects the warning to show
        // when the wall comes up.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("promo_ends_soon_popup", "\"startup\""));
        // the wall reads the info messages each time it comes up
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Leaving for settings and waiting for it to resume makes the wall come up again below,
        // after the message was added.
        tabs.setSelectedItemId(R.id.menu_action_settings);
        waitFor(() -> MainActivity.current_screen, screen -> screen instanceof ScreenSetup && screen.isResumed());
        tabs.setSelectedItemId(R.id.menu_action_wall);

        Wall2 wall = waitFor(() -> (Wall2) MainActivity.current_screen, Fragment::isResumed);
        PromoTariffEndingDialog warning = waitFor(() -> (PromoTariffEndingDialog) wall.getChildFragmentManager().findFragmentByTag("promo"),
                dialog -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        // Refill should open billing and, as the last wait checks, make the server no longer hold
        // PROMO_END_WARNING for the account.
        warning.getDialog().findViewById(R.id.btn_refill).performClick();

        waitFor(() -> MainActivity.current_screen, screen -> screen instanceof BillingScreen);
        waitFor(() -> standIn.account("user@example.com").infoMessages.contains("PROMO_END_WARNING"), held -> !held);
    }

    @Test
    public void exportOnAFreeChannelsArchiveOffersTheTariffChange() throws Exception {
        ScreenArchive archive = ScreenArchive.newInstance(cloudChannel("cam-dev-1", "p1"), true, false);
        archive.placeInclusive();
        // Export is pressed once the archive screen has resumed; on p1, which has no tariff, it
        // should prompt for one.
        waitFor(() -> archive, Fragment::isResumed).getView().findViewById(R.id.button_export).performClick();

        // The tariff prompt is the child fragment tagged SelectTariff; its positive button should
        // open the tariff change screen.
        ChangeTariffDialog offer = waitFor(() -> (ChangeTariffDialog) archive.getChildFragmentManager().findFragmentByTag("SelectTariff"),
                dialog -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MainActivity.current_screen, screen -> screen instanceof ScreenChannelTariffChange);
    }

    @Test
    public void tariffChangeOfAChannelWithoutATariffOffersNoChangeToNoTariff() throws Exception {
        // One tariff is added to the server before the tariff change screen loads its list.
        standIn.addTariff(7, "Archive 7 days", "archive", 5.0, 7);
        ScreenChannelTariffChange change = ScreenChannelTariffChange.newInstance(cloudChannel("cam-dev-1", "p1"));
        change.placeInclusive();
        // The flipper switches to child 1 once the tariff list is loaded.
        ViewFlipper flipper = waitFor(() -> change, Fragment::isResumed).requireView().findViewById(R.id.cloud_channel_flipper);
        // the tariff list shows once the tariffs are loaded, with "no tariff" chosen as the channel has none
        waitFor(flipper::getDisplayedChild, child -> child == 1);
        Button apply = change.requireView().findViewById(R.id.cloud_channel_tariff_apply_button);
        // The selection matches the channel's current state of no tariff, so the apply button
        // reads as the current tariff and stays disabled.
        assertEquals(context.getString(R.string.current_tariff), apply.getText().toString());
        assertFalse(apply.isEnabled());
    }
}
