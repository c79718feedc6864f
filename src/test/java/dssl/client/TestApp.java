package dssl.client;

import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;

import dssl.client.models.CloudTariffs;
import dssl.client.network.request.RequestExecutor;
import dssl.client.restful.CloudResponseParser;

import io.reactivex.schedulers.Schedulers;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests start it (robolectric.properties). Robolectric creates the application
 * anew for each test in one process, where the earlier tests' apps live on:
 * - WorkManager's instance outlives the app. Both of its static references are cleared before the
 *   app initializes it again: with only the delegate cleared, WorkManager.initialize hands back
 *   the first test's instance, whose worker factory builds workers from that test's app (its
 *   Cloud, database and stand-in).
 * - The earlier apps' work goes on: Rx work of their screens (such as the wall's refresh every
 *   second) reaches the new app through its static instance and could build its Cloud before
 *   the test has put in the cloud settings, and their scanners' repeating requests fill the
 *   shared request executor, which parks new requests beyond 80 running ones. The shared Rx
 *   schedulers are restarted and those requests cancelled.
 * - Glide's instance outlives the app too: it holds the first test's app and the HTTP client it
 *   made then, with the trust the phone had then. It is torn down, so the app makes its own.
 * - The cloud's tariffs are held process-wide, so those of an earlier test's cloud are dropped.
 * - The cloud parser keeps the device factory of the app it first ran in, whose cloud cameras
 *   would connect through that app's tube; it is handed the new app's factory.
 */
public class TestApp extends TrassirApp {
    @Override
    public void onCreate() {
        // Rx work of earlier tests' screens is stopped before anything else, so none of it runs
        // against the app being built below. Start brings the shared schedulers back for this
        // test.
        Schedulers.shutdown();
        Schedulers.start();
        RequestExecutor.defaultExecutor().removeAllRequests();
        ReflectionHelpers.setStaticField(CloudTariffs.class, "tariffs", null);
        // This is cleared before super.onCreate, which initializes WorkManager again. Clearing it
        // afterwards would drop the instance this app has just made.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        Glide.tearDown();
        super.onCreate();
        // This runs after super.onCreate, so the factory comes from this app's component.
        ReflectionHelpers.setStaticField(CloudResponseParser.class, "sDeviceFactory", getAppComponent().getDeviceFactory());
    }
}
