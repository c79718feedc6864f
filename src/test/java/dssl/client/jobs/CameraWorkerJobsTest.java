/*
 * Robolectric tests run MainActivity signed in to a CloudStandIn server and check that changes
 * made in the app reach the account and devices held by that server. setUp seeds a user, a camera
 * with channel p1 and two timezones, starts the server on a free port, signs in, starts the
 * activity and waits for Cloud to report it is online. The tests then act through screens or the
 * billing manager and poll standIn until the expected change arrives there. tearDown finishes the
 * activity, restores the static billing response code and stops the server.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.signInToCloud;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.billing.BillingManager;
import dssl.client.db.MainDatabase;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.cloudchannel.ScreenChannelSettings;
import dssl.client.screens.cloudchannel.ScreenChannelSetup;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsView;
import dssl.client.screens.cloudchannel.specifics.PickTimezoneSubview;
import dssl.client.screens.setup.ScreenAddManually;
import dssl.client.screens.setup.ScreenCameraAdded;
import dssl.client.standin.CloudStandIn;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs that the app hands to its WorkManager workers, run against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraWorkerJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CloudStandIn standIn = new CloudStandIn();
    /**
     * Set in setUp for every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        standIn.addTimezone("Europe/Moscow", 3);
        standIn.addTimezone("Asia/Tokyo", 9);
        // Port 0 lets the system choose a free port, and that chosen port is what signInToCloud is
        // given.
        int port = standIn.start(0);
        signInToCloud(port, "user@example.com", "pass-1");
        main = startMain(launcherIntent()).get();
        waitFor(() -> Cloud.getInstance().isOnline(), online -> online);
    }

    @After
    public void tearDown() {
        finishMain();
        // The test response code is static on BillingClient, so the OK set by the billing test
        // would otherwise carry over into later tests.
        BillingClient.setTestResponseCode(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        standIn.stop();
    }

    @Test
    public void cameraAddedByItsMacJoinsTheAccountUnderTheNameGivenAfterwards() throws Exception {
        // An unbound camera is one that no account owns yet; it is found by its MAC and bound with
        // the login "admin" and the given password.
        standIn.addUnboundCamera("a1:b2:c3:d4:e5:f6", "Hikvision", "DS-2CD", "192.168.1.64", 2, "admin", "cam-pass");
        main.navigateToSettings(ScreenSetup.SettingsScreen.ADD_CAMERA);
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        ScreenAddManually add = ScreenAddManually.createInstance("hikvision");
        setup.navigateTo(add);
        waitFor(() -> add, Fragment::isResumed);

        // The MAC is typed without colons, while standIn stores it with them, so the app has to
        // accept the bare hex form.
        type(add, R.id.macField, "a1b2c3d4e5f6");
        type(add, R.id.passwordField, "cam-pass");
        add.requireView().findViewById(R.id.next_button).performClick();

        ScreenCameraAdded added = waitFor(() -> shown(setup, ScreenCameraAdded.class), Fragment::isResumed);
        // Binding passes the camera's login "admin" on to the device.
        assertEquals("admin", standIn.device("a1:b2:c3:d4:e5:f6").login());
        type(added, R.id.camera_name_field, "Garage");
        // the keyboard closing after the name leaves this screen's bottom bar hidden
        main.keyboardStateChanged(false);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        added.requireView().findViewById(R.id.finish_button).performClick();

        // Finishing sends the name given afterwards; the test polls until the device carries it.
        waitFor(() -> standIn.device("a1:b2:c3:d4:e5:f6").name, "Garage"::equals);
    }

    @Test
    public void cameraSpecificsEditedInTheAppReachTheCloudDevice() throws Exception {
        Cloud cloud = Cloud.getInstance();
        // Both the camera and the timezone names have to be loaded first, because the channel
        // screen and the timezone picker read them.
        waitFor(() -> cloud.getCameraByDeviceGuid("cam-dev-1") != null && cloud.getTimezonesNames() != null, known -> known);
        ChannelId porch = cloudChannel("cam-dev-1", "p1");
        ScreenChannelSetup setup = ScreenChannelSetup.newInstance(porch);
        main.setCurrentScreen(setup, false);
        ScreenChannelSettings settings = waitFor(() -> shown(setup, ScreenChannelSettings.class), Fragment::isResumed);
        ViewGroup rows = settings.requireView().findViewById(R.id.cloud_channel_buttons_list);
        // The specifics row is found by its label text, not by position, so reordering the rows
        // does not break the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.cloud_enter_settings_text);
            if (label.getText().toString().equals(context.getString(R.string.camera_specifics))) rows.getChildAt(i).performClick();
        }
        ChannelSpecificsView specifics = waitFor(() -> shown(setup, ChannelSpecificsView.class), Fragment::isResumed);

        field(specifics, R.id.specifics_timezone).performClick();
        PickTimezoneSubview picker = waitFor(() -> shown(setup, PickTimezoneSubview.class), Fragment::isResumed);
        ListView zones = picker.requireView().findViewById(R.id.timezones_list_view);
        // Row 1 is expected to be Asia/Tokyo, the second timezone that setUp added.
        zones.performItemClick(null, 1, 1);
        waitFor(() -> specifics, Fragment::isResumed);
        field(specifics, R.id.specifics_login).setText("operator");
        specifics.requireView().findViewById(R.id.specifics_apply).performClick();
        // Apply sends the login and the timezone together, so once the login arrives the timezone
        // is checked on the same device.
        CloudStandIn.Device device = waitFor(() -> standIn.device("cam-dev-1"), d -> "operator".equals(d.login()));
        assertEquals("Asia/Tokyo", device.timezone);

        specifics.requireView().findViewById(R.id.change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.change_password_input)).setText("new-secret");
        ((EditText) dialog.findViewById(R.id.confirm_password_input)).setText("new-secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The password goes through a separate dialog; the login set earlier must stay as it was.
        waitFor(device::password, "new-secret"::equals);
        assertEquals("operator", device.login());
    }

    @Test
    public void boughtProductIsConfirmedOnceAndOnlyAnUnknownPurchaseStaysUnconfirmed() throws Exception {
        // One product worth 10000, and one purchase token that standIn recognises.
        standIn.addProduct("topup_100", 10000);
        standIn.addPurchase("token-1", "topup_100");
        // billingManager is a private field of MainActivity, read by reflection.
        Field field = MainActivity.class.getDeclaredField("billingManager");
        field.setAccessible(true);
        BillingManager billing = (BillingManager) field.get(main);

        BillingClient.setTestResponseCode(BillingClient.BillingResponse.OK);
        // token-1 is known to standIn and token-2 is not; both purchases are delivered in one
        // update.
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(purchase("GPA.1", "token-1"), purchase("GPA.2", "token-2")));

        // A balance of 10000 is the value of exactly one topup_100.
        waitFor(() -> standIn.account("user@example.com").balance, balance -> balance == 10000);
        // Only GPA.2, whose token standIn does not recognise, may remain in the local purchase
        // table; the query runs on the io scheduler, off the main thread.
        waitFor(() -> MainDatabase.getInstance().getPurchaseDao().getAll().subscribeOn(Schedulers.io()).blockingGet(),
                rows -> rows.size() == 1 && rows.get(0).orderId.equals("GPA.2"));
    }

    /**
     * Builds the JSON that the Purchase constructor parses; the signature is null.
     */
    private static Purchase purchase(String orderId, String token) throws Exception {
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "dssl.client")
                .put("productId", "topup_100").put("purchaseTime", 1).put("purchaseToken", token).toString(), null);
    }

    /**
     * Searches only the direct child fragments of host and returns null when none matches, which
     * keeps waitFor polling.
     */
    private static <T extends Fragment> T shown(Fragment host, Class<T> type) {
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * The id refers to a TextInputLayout, so the text goes into the EditText it contains.
     */
    private static EditText field(Fragment screen, int field) {
        return ((TextInputLayout) screen.requireView().findViewById(field)).getEditText();
    }

    private static void type(Fragment screen, int field, String text) {
        field(screen, field).setText(text);
    }
}
