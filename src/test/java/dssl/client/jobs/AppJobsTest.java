/*
 * Robolectric tests drive the real MainActivity through the static helpers of RunningApp and check
 * what a user would see on local screens: PIN lock, deep link, about dialog, app settings, vendor
 * and model choice in Setup, survey notification, support chat, rate prompt, and activity-result
 * subscribers. Each test starts the activity itself with startMain. It then polls with waitFor
 * until the fragment it needs is resumed, and only after that touches that fragment's views or
 * preferences. Robolectric records the activities the app starts without launching them, so tests
 * read the started intents with shadowOf and build or deliver the next activity by hand. Static
 * state on MainActivity and on FirebaseRemoteConfig is reset around every test.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.setupPage;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.preference.ScreenProtectionSettings;
import dssl.client.screens.preference.ScreenSetupApp;
import dssl.client.screens.preference.ScreenSetupCamera;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.setup.ScreenAddManually;
import dssl.client.screens.setup.ScreenCameraDiscovery;
import dssl.client.screens.setup.hotspot.ScreenCameraModelSelection;
import dssl.client.screens.setup.hotspot.ScreenPrepareCamera;
import dssl.client.screens.setup.hotspot.ScreenQrHint;
import dssl.client.dialogs.AboutDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app's shell and its local screens: PIN lock, deep links, the about dialog's debug counter,
 * app settings, the survey invitation, the camera vendor and model choice in Setup, the support
 * chat and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppJobsTest {

    /**
     * The Robolectric application, used for default preferences, the notification manager,
     * WorkManager and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These fields are static, so they belong to no single activity; a screen left over from a
        // previous test could otherwise satisfy the first waitFor of the next one.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
    }

    @After
    public void tearDown() {
        // Only the survey test sets remote config defaults; clearing them stops its survey JSON
        // from reaching tests that run after it.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.emptyMap());
        finishMain();
    }

    //region 4: PIN lock

    @Test
    public void pinEnabledInProtectionSettingsLocksTheAppOnAReturnAfterItsTimeout() throws Exception {
        // The controller is kept so the test can later pause, stop and resume the same activity to
        // simulate leaving and returning.
        ActivityController<MainActivity> controller = startMain(launcherIntent());
        MainActivity main = controller.get();
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        ScreenProtectionSettings protection = new ScreenProtectionSettings();
        setup.navigateTo(protection);
        waitFor(() -> protection, Fragment::isResumed);

        // A click on the enable-PIN preference makes MainActivity start AppLockActivity for a
        // result; the test takes that intent and builds the lock activity itself.
        protection.onPreferenceTreeClick(null, protection.findPreference("preference_key_enable_pin"));
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        AppLockActivity enableScreen = Robolectric.buildActivity(AppLockActivity.class, enable).setup().get();
        // The PIN is typed twice, once to set it and once to confirm it; the screen finishes only
        // after the second entry.
        enterPin(enableScreen, "1234");
        enterPin(enableScreen, "1234");
        assertTrue(enableScreen.isFinishing());
        // RESULT_OK has to be fed back to MainActivity, because that result is what sets
        // settings.app.enable_pin.
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(MainActivity.settings.app.enable_pin);
        Preference timeout = protection.findPreference("preference_key_pin_timeout");
        // The timeout is given in milliseconds as a string: 300000 ms is 5 minutes, the same span
        // the clock is advanced by below.
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "300000");
        // Clearing the recorded starts ensures that the following assertions see only activities
        // started by the resumes.
        shadowOf(main).clearNextStartedActivities();

        // A return with no time elapsed is inside the timeout, so no lock screen may be started.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
        controller.pause().stop();
        // Advancing the clock by 5 minutes reaches the 300000 ms timeout, so the next resume must
        // launch AppLockActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.restart().start().resume();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        AppLockActivity lockScreen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        // A wrong PIN must leave the lock screen open; only "1234", the PIN set above, finishes
        // it.
        enterPin(lockScreen, "4321");
        assertFalse(lockScreen.isFinishing());
        enterPin(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
    }

    /**
     * Finds the PIN views by position: child 1 of the content root's first child is the input and
     * child 2 is the button that submits it, so a change to that layout's order breaks this
     * helper.
     */
    private static void enterPin(AppLockActivity screen, String pin) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText(pin);
        layout.getChildAt(2).performClick();
    }

    //endregion

    //region 5: deep link

    @Test
    public void channelLinkOpensThatChannel() throws Exception {
        // The entity's second argument, "server-1", is the name that the link path uses below; the
        // row has to exist before the link arrives.
        ServerEntity server = new ServerEntity(1, "server-1", Registrator.TYPE_SERVER_LOCAL, "Office", "",
                "127.0.0.1", 8080, 555, "admin", "", null, null, true, false, false, true,
                new ServerStatistics());
        // The insert runs on a separate thread because Room rejects database calls on the main
        // thread by default; the 10-second get ensures it has finished before the activity starts.
        Executors.newSingleThreadExecutor().submit(() ->
                TrassirApp.Companion.getInstance().getAppComponent().getDatabase().getServersDao().insert(server)
        ).get(10, TimeUnit.SECONDS);

        // The path /a/server-1/cam-7 carries the server and then the channel, and the assertions
        // check that both reach the video pager state.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example.com/a/server-1/cam-7"));
        startMain(link);

        // The supplier returns null until the current screen is a ScreenVideoPager, so an earlier
        // screen is not cast and waitFor keeps polling.
        ScreenVideoPager pager = waitFor(() -> MainActivity.current_screen instanceof ScreenVideoPager
                ? (ScreenVideoPager) MainActivity.current_screen : null, Fragment::isResumed);
        assertEquals("cam-7", MainActivity.screen_history.wallVideoPagerState.getChannelIds()[0].channel);
        assertEquals("server-1", MainActivity.screen_history.wallVideoPagerState.getChannelIds()[0].server);
        assertNotNull(pager);
    }

    //endregion

    //region 62: about dialog

    @Test
    public void tapsOnTheAboutLogoRaiseTheDebugCounter() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        // The counter is static and may already be above zero, so the test checks how much it
        // grows rather than its absolute value.
        int before = MainActivity.touchSecretCounter;
        AboutDialog about = new AboutDialog();
        about.show(main.getSupportFragmentManager(), "about");
        // Running the main looper lets the dialog fragment create its dialog, without which
        // getDialog would have no views to click.
        ShadowLooper.idleMainLooper();

        about.getDialog().findViewById(dssl.client.R.id.trassir_logo).performClick();
        about.getDialog().findViewById(dssl.client.R.id.trassir_logo).performClick();

        assertEquals(before + 2, MainActivity.touchSecretCounter);
        // The count is also written to default preferences; the -1 fallback would appear only if
        // nothing had been stored.
        assertEquals(before + 2, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("preference_key_debug_secret_counter", -1));
    }

    //endregion

    //region 60: application settings

    @Test
    public void healthNotificationLevelAndDeviceLayoutChosenInAppSettingsReachTheApp() throws Exception {
        startMain(launcherIntent());
        ScreenSetup setup = waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
        ScreenSetupApp settingsScreen = new ScreenSetupApp();
        setup.navigateTo(settingsScreen);
        waitFor(() -> settingsScreen, Fragment::isResumed);
        // The health channel is created first so that the assertNull below shows the "off" level
        // removing it rather than it never having existed.
        new NotificationHelper(context).createHealthsChannel();

        ((ListPreference) settingsScreen.findPreference("preference_key_health_notify_level")).setValue("off");

        // Only the preference is written; the assertions check that this alone changes
        // MainActivity.settings and the notification channel.
        assertEquals("off", MainActivity.settings.app.health_notification_level);
        assertNull(notifications().getNotificationChannel("healths"));

        ((ListPreference) settingsScreen.findPreference("preference_key_rotation_priority")).setValue("tablet");
        // A rotation priority of "tablet" makes MainActivity.isTablet report true.
        assertTrue(MainActivity.isTablet());
    }

    //endregion

    //region 55: camera vendor

    @Test
    public void cameraVendorPickedInSetupLeadsToItsWayOfAdding() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        ScreenSetup setup = waitFor(() -> screen(ScreenSetup.class), Fragment::isResumed);
        // ADD_CAMERA shows the vendor list ScreenSetupCamera inside Setup, which pickVendor waits
        // for.
        main.navigateToSettings(ScreenSetup.SettingsScreen.ADD_CAMERA);

        // the list holds lanser, hikvision, activcam, hiwatch and the app's own cameras
        pickVendor(1);
        // Hikvision at position 1 leads to manual adding, which receives the vendor as its
        // "vendorTag" argument.
        ScreenAddManually manual = waitFor(() -> setupPage(ScreenAddManually.class), Fragment::isResumed);
        assertEquals("hikvision", manual.requireArguments().getString("vendorTag"));
        // Going back returns to the vendor list, which pickVendor must find again before each
        // pick.
        setup.contentNavigateBack();
        pickVendor(2);
        // Activcam at position 2 leads to discovery instead, with the vendor passed under the
        // argument name "tag".
        ScreenCameraDiscovery discovery = waitFor(() -> setupPage(ScreenCameraDiscovery.class), Fragment::isResumed);
        assertEquals("activcam", discovery.requireArguments().getString("tag"));
        setup.contentNavigateBack();
        // Position 4, the app's own cameras, leads to the QR hint.
        pickVendor(4);
        waitFor(() -> setupPage(ScreenQrHint.class), Fragment::isResumed);
    }

    @Test
    public void setupRestoredAfterTheActivityIsRecreatedStillOpensAddingAServer() throws Exception {
        ActivityController<MainActivity> controller = startMain(launcherIntent());
        waitFor(() -> screen(ScreenSetup.class), Fragment::isResumed);
        // Recreation replaces the activity and its fragments with new instances.
        controller.recreate();
        // The lookup goes through the new activity's fragment manager, so it finds the restored
        // ScreenSetup rather than one held from before recreation.
        ScreenSetup setup = waitFor(() -> (ScreenSetup) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScreenSetup).findFirst().orElse(null), Fragment::isResumed);
        setup.selectContent(ScreenSetup.SettingsScreen.ADD_SERVER);
        // ADD_SERVER must place ScreenSetupDiscovery in the PreferenceHeaders container of the
        // restored Setup.
        waitFor(() -> setup.getChildFragmentManager().findFragmentById(R.id.PreferenceHeaders), f -> f instanceof ScreenSetupDiscovery);
    }

    private static void pickVendor(int position) throws Exception {
        ScreenSetupCamera vendors = waitFor(() -> setupPage(ScreenSetupCamera.class), Fragment::isResumed);
        ListView list = vendors.getView().findViewById(R.id.vendors_view);
        // No row view is passed; the position is also used as the item id.
        list.performItemClick(null, position, position);
    }

    //endregion

    //region 71, 72: survey invitation and "don't show again"

    @Test
    public void surveyInvitationOpensTheSurveyAndOnceForgottenIsNotPostedAgain() throws Exception {
        String url = "https://survey.example.com/q1";
        // The survey entry is a JSON string whose url is also used as the unique work name and,
        // through its hashCode, as the notification id.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("survey", "{\"url\":\"" + url
                + "\",\"title\":\"Survey\",\"text\":\"Tell us\",\"interval\":3600,\"due_date\":\"01.01.2100\","
                + "\"max_display_count\":3}"));
        startMain(launcherIntent());

        // The first run of the pending work posts the invitation.
        runPendingSurveyWork(url);
        Notification invitation = shadowOf(notifications()).getNotification("survey_tag", url.hashCode());
        assertNotNull(invitation);
        // Tapping the notification opens the survey URL itself.
        assertEquals(Uri.parse(url), shadowOf(invitation.contentIntent).getSavedIntent().getData());

        // The first action is the "don't show again" choice; after it fires, the invitation must
        // be gone.
        invitation.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications()).getNotification("survey_tag", url.hashCode()));
        // the show that the worker planned after the first one
        runPendingSurveyWork(url);
        // After the survey has been forgotten, the next run must post nothing.
        assertNull(shadowOf(notifications()).getNotification("survey_tag", url.hashCode()));
    }

    /** Runs the survey's enqueued work as the job scheduler does once its delay is over, and waits for its end. */
    private void runPendingSurveyWork(String url) throws Exception {
        // WorkManagerImpl is used because it provides startWork, which runs a given work id
        // immediately.
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        // The supplier returns null until an ENQUEUED entry exists under the URL's unique name; as
        // in the deep-link test, waitFor keeps polling on null, so the predicate can accept any
        // value.
        WorkInfo pending = waitFor(() -> {
            for (WorkInfo info : work.getWorkInfosForUniqueWork(url).get())
                if (info.getState() == WorkInfo.State.ENQUEUED) return info;
            return null;
        }, info -> true);
        // Starting the work by id runs it at once instead of after its initial delay.
        work.startWork(pending.getId().toString());
        // isFinished covers succeeded, failed and cancelled, so the helper returns once the run
        // ends whatever its outcome.
        waitFor(() -> work.getWorkInfoById(pending.getId()).get().getState(), WorkInfo.State::isFinished);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //endregion

    //region 58: camera model

    @Test
    public void cameraModelsOfTheAssetAreListedAndAHotspotModelGoesOnToPreparation() throws Exception {
        startMain(launcherIntent());
        ScreenSetup setup = waitFor(() -> screen(ScreenSetup.class), Fragment::isResumed);
        ScreenQrHint hint = ScreenQrHint.newInstance();
        setup.navigateTo(hint);
        // The QR hint's "select manually" button leads to the model list.
        waitFor(() -> hint, Fragment::isResumed).getView().findViewById(R.id.select_manually_button).performClick();

        ScreenCameraModelSelection selection = waitFor(() -> setupPage(ScreenCameraModelSelection.class), Fragment::isResumed);
        RecyclerView list = selection.getView().findViewById(R.id.camera_models_recycler_view);
        // camera_models.json lists CAM-W100 and CAM-W200 with a hotspot and CAM-E100 without
        List<TextView> models = waitFor(() -> modelItems(list), items -> items.size() == 3);
        assertEquals(Arrays.asList("CAM-E100", "CAM-W100", "CAM-W200"), texts(models));
        // Index 2 is CAM-W200, a model with a hotspot, which must lead to ScreenPrepareCamera.
        models.get(2).performClick();

        waitFor(() -> setupPage(ScreenPrepareCamera.class), Fragment::isResumed);
    }

    /**
     * Reads only the children currently attached to the RecyclerView, so rows scrolled out of view
     * are not included.
     */
    private static List<TextView> modelItems(RecyclerView list) {
        List<TextView> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) items.add(list.getChildAt(i).findViewById(R.id.camera_model_item));
        return items;
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    //endregion

    //region 63: support chat

    @Test
    public void telegramPickedInTheSupportDialogOpensTheSupportBotsChat() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        // The chat menu item shows the support dialog, which the looper has to create before it
        // can be read.
        main.onNavigationDrawerItemSelected(R.id.menu_action_chat);
        ShadowLooper.idleMainLooper();

        AlertDialog support = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 1 is the Telegram choice.
        support.getListView().performItemClick(null, 1, 1);

        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("tg://resolve?domain=" + context.getString(R.string.telegramSupportBot), chat.getDataString());
    }

    //endregion

    //region 64: rate the app

    @Test
    public void rateDialogAppearsOnTheTenthStartThreeDaysAfterInstall() throws Exception {
        // The install date is set 3 days plus one second in the past, so "three days since
        // install" already holds, and 8 launches are already recorded.
        context.getSharedPreferences("rateapppref", Context.MODE_PRIVATE).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 1000)
                .putInt("rta_launch_times", 8)
                .commit();
        ActivityController<MainActivity> controller = startMain(launcherIntent());
        // The first start here makes 9 launches, which is one short, so no dialog may appear.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The return counts as the 10th start, which shows the rate dialog.
        controller.pause().stop().restart().start().resume();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens a view intent whose link ends with this app's package as the
        // id parameter.
        assertTrue(store.getDataString(), store.getDataString().endsWith("?id=" + context.getPackageName()));
    }

    //endregion

    @Test
    public void anActivityResultReachesEveryReceptorWhileOneUnsubscribesOnReceivingIt() throws Exception {
        // Two receptors share request code 7: one removes itself while it is being notified, and
        // the other stays subscribed.
        MainActivity main = startMain(launcherIntent()).get();
        List<String> heard = new ArrayList<>();
        MainActivity.ActivityResultReceptor once = new MainActivity.ActivityResultReceptor() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                heard.add("once");
                main.unsubscribeFromActivityResult(requestCode, this);
            }
        };
        MainActivity.ActivityResultReceptor always = (requestCode, resultCode, intent) -> heard.add("always");
        main.subscribeOnActivityResult(7, once);
        main.subscribeOnActivityResult(7, always);

        // The first notification reaches both receptors in the order they subscribed, and the
        // self-removal does not skip the second; the next notification reaches only "always".
        main.notifyActivityResultSubscribers(7, Activity.RESULT_OK, null);
        main.notifyActivityResultSubscribers(7, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("once", "always", "always"), heard);
    }
}
