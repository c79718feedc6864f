/*
 * Robolectric creates CloudAlertsService and the test feeds it pushes built from key-value pairs,
 * reading the results back from the shadow NotificationManager. A notification is found by the tag
 * "Alarm" and the push's message_id. Its content intent opens SplashScreenActivity with a VIEW
 * path built from alarm_db_id. A later push with the same id and an alarm_state takes that one
 * notification down, and a "del_ids" JSON array deletes the notifications it lists.
 */
package dssl.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import dssl.client.screens.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Alarm pushes put up, take down and delete the alarm's notification. */
@RunWith(RobolectricTestRunner.class)
public class CloudAlertsServiceTest {

    /**
     * Created through Robolectric so the service has its context and lifecycle before
     * `onMessageReceived` is called.
     */
    private final CloudAlertsService service = Robolectric.buildService(CloudAlertsService.class).create().get();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void alarmPushShowsTheAlarmUntilItEndsOrIsDeleted() {
        service.onMessageReceived(push("message_id", "7", "alarm_db_id", "42", "title", "Door open"));
        // A second alarm without a title, showing that removing one alarm leaves the other.
        service.onMessageReceived(push("message_id", "8", "alarm_db_id", "43"));

        Notification shown = notifications.getNotification("Alarm", 7);
        assertNotNull(shown);
        assertEquals("Door open", shadowOf(shown).getContentTitle().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        // The path is "/a/" followed by the alarm_db_id, 42, not the message_id.
        assertEquals("/a/42", opens.getData().getPath());
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());

        // Same message_id 7 with alarm_state "1": only notification 7 goes, and 8 stays.
        service.onMessageReceived(push("message_id", "7", "alarm_db_id", "42", "alarm_state", "1"));
        assertNull(notifications.getNotification("Alarm", 7));
        assertNotNull(notifications.getNotification("Alarm", 8));

        // del_ids is a JSON array text; "[8]" deletes notification 8.
        service.onMessageReceived(push("del_ids", "[8]"));
        assertNull(notifications.getNotification("Alarm", 8));
    }

    private static RemoteMessage push(String... entries) {
        Bundle data = new Bundle();
        // Entries are read as key then value, so an odd count leaves the last key without a value
        // and throws an out-of-bounds error.
        for (int i = 0; i < entries.length; i += 2) data.putString(entries[i], entries[i + 1]);
        return new RemoteMessage(data);
    }
}
