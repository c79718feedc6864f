/*
 * Robolectric tests run a CloudStandIn on the fixed NODE_PORT with one user, a camera with channel
 * p1 and alarm category 5, and make the phone trust the server's certificate for image downloads.
 * One test follows a pushed alarm from CloudAlertsService to its notification, through
 * SplashScreenActivity into the running MainActivity. It then confirms the alarm there and opens
 * its image in the viewer. The other test enqueues BatchUpdateAlarmStatusWorker directly. Both
 * start the app with startInCloud and poll the server's alarm status; tearDown finishes the
 * activity, stops the server and removes the trust it added.
 */
package dssl.client.jobs;

import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.forgetTrusted;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.startInCloud;
import static dssl.client.jobs.RunningApp.trustOnThePhone;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker;
import dssl.client.models.AlarmStatus;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.alarms.content.ScreenAlarmContent;
import dssl.client.screens.alarms.details.ScreenAlarmDetails;
import dssl.client.services.CloudAlertsService;
import dssl.client.standin.CloudStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * An alarm's push notification opens its details, where its status is set, and its content viewer.
 * The cloud stand-in serves its home node on port 443, which the app's
 * authorized session of alarms reaches by the node's name alone.
 */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudAlarmJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CloudStandIn standIn = new CloudStandIn();

    @Before
    public void setUp() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        standIn.addAlarmCategory(5, "Motion", "Motion at the cameras");
        // NODE_PORT is fixed rather than 0, because the app reaches the node by its name alone,
        // without a port.
        standIn.start(CloudStandIn.NODE_PORT);
        // the images of alarms are fetched with the platform's trust, as from a node with a certificate the phone trusts
        trustOnThePhone(standIn.certificate());
    }

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
        forgetTrusted();
    }

    @Test
    public void pushedAlarmOpensItsDetailsWhoseStatusReachesTheCloudAndWhoseImageOpensInTheViewer() throws Exception {
        // Category 5 matches the category that setUp added.
        long alarm = standIn.addAlarm("user@example.com", 5, "cam-dev-1", "Someone at the door", "high", true);
        // The image is 80 by 40, a ratio of 2.0 that the viewer check relies on.
        standIn.addAlarmImage(alarm, jpeg(80, 40));
        standIn.addAlarmChannel(alarm, "p1");
        ActivityController<MainActivity> main = startInCloud(CloudStandIn.NODE_PORT, "user@example.com", "pass-1", "cam-dev-1");

        Bundle push = new Bundle();
        // message_id becomes the notification id, which is looked up below together with the tag
        // "Alarm".
        push.putString("message_id", "3");
        push.putString("alarm_db_id", String.valueOf(alarm));
        push.putString("title", "Motion");
        Robolectric.buildService(CloudAlertsService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("Alarm", 3);
        // a tap opens the splash, which hands on to the running app
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Robolectric only records the start, so the intent the splash would have started is
        // delivered to the running activity with newIntent.
        main.newIntent(waitFor(() -> shadowOf(splash).getNextStartedActivity(), opened -> true));

        ScreenAlarmDetails details = waitFor(() -> screen(ScreenAlarmDetails.class), Fragment::isResumed);
        ViewFlipper flipper = details.requireView().findViewById(R.id.content_flipper);
        // The details screen must show the flipper's first child before its list can be read.
        waitFor(flipper::getDisplayedChild, child -> child == 0);
        RecyclerView contents = details.requireView().findViewById(R.id.recycler_view);
        // Three rows are expected: row 0 holds the alarm's text and row 1 opens the image viewer.
        waitFor(contents::getChildCount, count -> count == 3);
        assertEquals("Someone at the door", ((TextView) contents.getChildAt(0).findViewById(R.id.text_view)).getText().toString());

        View confirm = details.requireView().findViewById(R.id.confirmButton);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        // Confirming must change the alarm's status on the server to "confirmed", after which the
        // review label replaces the confirm button.
        waitFor(() -> standIn.alarmStatus(alarm), "confirmed"::equals);
        TextView review = details.requireView().findViewById(R.id.reviewLabel);
        waitFor(review::getVisibility, visibility -> visibility == View.VISIBLE);
        assertEquals(View.GONE, confirm.getVisibility());

        contents.getChildAt(1).performClick();
        ScreenAlarmContent viewer = waitFor(() -> screen(ScreenAlarmContent.class), Fragment::isResumed);
        // Polls until the image view holds a BitmapDrawable, unwrapping a fade transition through
        // shown.
        Drawable image = waitFor(() -> shown(viewer.requireView().findViewById(R.id.imageView)),
                drawable -> drawable instanceof BitmapDrawable);
        // scaled to the screen, in the alarm image's proportions
        assertEquals(2.0, image.getIntrinsicWidth() / (double) image.getIntrinsicHeight(), 0.02);
    }

    @Test
    public void batchStatusWorkWithChosenAlarmsChangesOnlyThose() throws Exception {
        long chosen = standIn.addAlarm("user@example.com", 5, "cam-dev-1", "Someone at the door", "high", true);
        long other = standIn.addAlarm("user@example.com", 5, "cam-dev-1", "A car at the gate", "high", true);
        startInCloud(CloudStandIn.NODE_PORT, "user@example.com", "pass-1", "cam-dev-1");

        // The time is given as milliseconds times 1000, that is microseconds, and the last
        // argument selects only the chosen alarm.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(BatchUpdateAlarmStatusWorker.class)
                .setInputData(BatchUpdateAlarmStatusWorker.Companion.createInputData(AlarmStatus.Confirmed.INSTANCE,
                        System.currentTimeMillis() * 1000, null, null, null, new long[]{chosen}))
                .build());
        waitFor(() -> standIn.alarmStatus(chosen), "confirmed"::equals);
        // The alarm that was not chosen must keep the status "new".
        assertEquals("new", standIn.alarmStatus(other));
    }

    /** The image a view shows, the one it fades in when it fades from another. */
    private static Drawable shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Layer 1 of a TransitionDrawable is the one it fades to, so the image that was loaded is
        // returned instead of the placeholder.
        return drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image is encoded as JPEG with the JDK's ImageIO, which is available because
        // Robolectric runs on the JVM.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
