/*
 * Before each test, a CloudStandIn server is given one account with one camera and channel, a
 * tariff and a promo code, and the app is started signed in to it on its port. Tests then call the
 * app's Cloud, BillingInteractor, MyServicesPresenter and screens, and poll with waitFor until the
 * server's records or the app's callbacks show the effect, because replies arrive on other
 * threads. After each test the main activity is finished and the server stopped.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.startInCloud;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.billing.BillingContracts;
import dssl.client.billing.BillingInteractor;
import dssl.client.billing.BillingPossiblePurchaseEntity;
import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.MyServicesContracts;
import dssl.client.myservices.MyServicesPresenter;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.RequestGroup;
import dssl.client.restful.Cloud;
import dssl.client.restful.DeviceHealth;
import dssl.client.screens.cloudchannel.history.HealthHistoryTableView;
import dssl.client.standin.CloudStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/** Cloud camera services, deletion, promo codes and health, run through the app against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudCameraJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance, so balance, service and device changes made by one test
     * do not reach another.
     */
    private final CloudStandIn standIn = new CloudStandIn();
    /**
     * Taken from Cloud.getInstance only after startInCloud, so it is the cloud of the app started
     * for this test.
     */
    private Cloud cloud;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Clears the screen statics left by an earlier test's MainActivity before a new one is
        // started.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        standIn.addTariff(7, "Archive 7 days", "archive", 5.0, 7);
        standIn.addPromoCode("GIFT-10", 1000);
        // Port 0 lets the server pick a free port, which it returns to be passed to startInCloud.
        int port = standIn.start(0);
        // The controller is kept so tearDown and the health test can drive the activity's
        // lifecycle.
        main = startInCloud(port, "user@example.com", "pass-1", "cam-dev-1");
        cloud = Cloud.getInstance();
    }

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
    }

    /**
     * Sends an order of tariff 7 for channel p1 through cloud.serviceEdit to /service-add. The
     * server records it later, so callers poll for the service.
     */
    private void orderTariff() throws Exception {
        JSONArray order = new JSONArray().put(new JSONObject().put("device_guid", "cam-dev-1")
                .put("services", new JSONArray().put(new JSONObject().put("resource_guid", "p1").put("tariff_id", 7))));
        cloud.serviceEdit(order, "/service-add", cloud.getCameraByDeviceGuid("cam-dev-1"));
    }

    @Test
    public void tariffChangeChargesTheBalanceOrIsRefusedWithoutFunds() throws Exception {
        // A balance of 300 is short of the charge, which the second order shows to be 500: the
        // balance is 800 before it and 300 after.
        standIn.account("user@example.com").balance = 300;
        orderTariff();
        JsonObject refused = waitFor(() -> standIn.device("cam-dev-1").service("p1"), s -> s != null);
        assertEquals(0, refused.get("is_active").getAsInt());
        assertEquals(300, standIn.account("user@example.com").balance);

        standIn.account("user@example.com").balance = 800;
        // The inactive service is removed first. Waiting for the removal keeps the second order
        // from being sent while the first record still exists.
        JSONArray removal = new JSONArray().put(new JSONObject().put("device_guid", "cam-dev-1")
                .put("services", new JSONArray().put(new JSONObject().put("resource_guid", "p1"))));
        cloud.serviceEdit(removal, "/service-remove", cloud.getCameraByDeviceGuid("cam-dev-1"));
        waitFor(() -> standIn.device("cam-dev-1").service("p1") == null, gone -> gone);
        orderTariff();
        JsonObject active = waitFor(() -> standIn.device("cam-dev-1").service("p1"), s -> s != null);
        assertEquals(1, active.get("is_active").getAsInt());
        assertEquals(300, standIn.account("user@example.com").balance);
    }

    @Test
    public void deletingACameraRemovesItFromTheCloud() throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        // Both callbacks set the reply, so waitFor ends on either outcome and the assertion tells
        // them apart.
        cloud.eraseDeviceFromCloud(cloudChannel("cam-dev-1", "p1"), new JsonResponseHandler() {
            @Override
            public void process(Response response) {
                reply.set("done");
            }

            @Override
            public void failed(Response response) {
                reply.set("failed");
            }
        });
        assertEquals("done", waitFor(reply::get, r -> r != null));
        // The whole device is gone from the server, not only channel p1, which was passed in.
        assertNull(standIn.device("cam-dev-1"));
    }

    @Test
    public void heldPromoCodeActivatesAndUnknownOneIsRefused() throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        // Only the promo code callbacks matter here. They record the outcome that waitFor polls.
        BillingContracts.IBillingInteractorOutput output = new BillingContracts.IBillingInteractorOutput() {
            @Override public void purchasesLoaded(List<BillingPossiblePurchaseEntity> purchases) { }
            @Override public void purchasesLoadFailed(Throwable error) { }
            @Override public void promocodeApplied() { outcome.set("applied"); }
            @Override public void promocodeFailed() { outcome.set("failed"); }
        };
        BillingInteractor interactor = new BillingInteractor(cloud, null, () -> output);

        interactor.requestActivatePromoCode("NO-SUCH-CODE");
        assertEquals("failed", waitFor(outcome::get, o -> o != null));
        // The outcome is cleared between the two codes so the second wait cannot return the first
        // result.
        outcome.set(null);
        interactor.requestActivatePromoCode("GIFT-10");
        assertEquals("applied", waitFor(outcome::get, o -> o != null));
        // After GIFT-10 the balance equals the 1000 given to that code in setUp.
        assertEquals(1000, standIn.account("user@example.com").balance);
    }

    @Test
    public void myServicesListsThePaidChannelServiceWithItsPrice() throws Exception {
        // The paid service must exist on the server before the presenter asks, so the order is
        // placed and awaited first.
        standIn.account("user@example.com").balance = 800;
        orderTariff();
        waitFor(() -> standIn.device("cam-dev-1").service("p1"), s -> s != null);
        AtomicReference<Double> total = new AtomicReference<>();
        MyServicesContracts.IView view = new MyServicesContracts.IView() {
            @Override public void addServiceItem(AbstractListingItem item) { }
            @Override public void addServiceList(List<AbstractListingItem> list) { }
            @Override public void showNoServicesLayout() { }
            @Override public void showLoading() { }
            @Override public void setTotalPrice(double sum, String currencySymbol) { total.set(sum); }
        };
        MyServicesPresenter presenter = new MyServicesPresenter(view);
        // the presenter holds its view weakly, so the wait holds it here, else a GC drops the reply
        assertEquals(5.0, waitFor(() -> {
            // Each poll calls updateServices again, because a reply may come after the check. The
            // total expected is the 5.0 price of the one ordered tariff.
            presenter.updateServices();
            return total.get();
        }, sum -> view != null && sum > 0), 0.001);
    }

    @Test
    public void healthHistoryTableShowsTheDeviceConnectionChangesNewestFirst() throws Exception {
        // Set before the table opens, so its first load already includes the disconnection.
        standIn.device("cam-dev-1").online(false);
        // opened as the video screen's settings button opens it for partners on phones
        HealthHistoryTableView table = HealthHistoryTableView.newInstance(cloudChannel("cam-dev-1", "p1"));
        ((MainActivity) MainActivity.context).setCurrentScreen(table, false);

        // the header row and the two changes: connected when added, then disconnected
        ListView list = waitFor(() -> table.getView() == null ? null
                : (ListView) table.getView().findViewById(R.id.cloud_channel_history_list), l -> l.getAdapter().getCount() == 3);
        // Row 0 is the header. Row 1, the newest change, is the disconnection shown as the error
        // text, and row 2 is the earlier connection shown as ok.
        assertEquals(context.getString(R.string.error), rowHealth(list, 1));
        assertEquals(context.getString(R.string.ok), rowHealth(list, 2));
    }

    @Test
    public void cloudHealthRefreshShowsADeviceThatWentOfflineOnceTheAppIsBackInFront() throws Exception {
        // The camera starts connected because it was online when the app first loaded its health.
        assertEquals(DeviceHealth.HealthConnectionState.CONNECTED, cloud.getCameraByDeviceGuid("cam-dev-1").health.health_connection_state);
        // a round of health requests is held for 30 s after its replies; a refresh asked before it ends is dropped
        RequestGroup round = waitFor(() -> ReflectionHelpers.getField(cloud, "healthCloudHomeRequests"), r -> true);
        // Uses a longer limit, passed as the first argument, to wait until the first round has
        // stopped executing, so the refresh asked below starts a new round.
        waitFor(45, () -> round, r -> !r.isExecuting());
        // The device goes offline only after that round has ended, so its disconnection can show
        // only through the next refresh.
        standIn.device("cam-dev-1").online(false);

        // Pausing and resuming the activity is what asks for a fresh health round here. The test
        // then polls until the camera's state reads DISCONNECTED.
        main.pause().resume();
        waitFor(() -> cloud.getCameraByDeviceGuid("cam-dev-1").health.health_connection_state,
                state -> state == DeviceHealth.HealthConnectionState.DISCONNECTED);
    }

    /**
     * Builds the adapter's view for the given row and returns its health text, which the caller
     * compares with the app's error and ok strings.
     */
    private static String rowHealth(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.cloud_channel_health_condition)).getText().toString();
    }
}
