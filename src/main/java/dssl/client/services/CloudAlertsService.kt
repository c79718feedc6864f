/*
 * Receives push messages about alarms and turns them into notifications. A message carrying a
 * message id shows or cancels one notification, and a message carrying delete ids cancels several.
 * Shown notifications open SplashScreenActivity with a view URI built from the alarm's database
 * id. New push tokens are written to default shared preferences, and the token they replace is
 * kept under a second key.
 */
package dssl.client.services

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dssl.client.R
import dssl.client.notification.NotificationHelper
import dssl.client.screens.SplashScreenActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.list
import kotlinx.serialization.serializer

internal class CloudAlertsService : FirebaseMessagingService() {

    companion object {
        const val NOTIFICATION_TAG = "Alarm"

        /**
         * Both keys are written by updateRecipient, and the previous key receives the old current
         * value, or an empty string if there was none.
         */
        const val PREFERENCE_KEY_ALARMS_FCM_CURRENT_TOKEN = "CurrentAlarmsToken"
        const val PREFERENCE_KEY_ALARMS_FCM_PREVIOUS_TOKEN = "PreviousAlarmsToken"

        /**
         * These parts form the URI handed to the activity, so alarm id 42 gives the path /a/42.
         */
        private const val VIEW_URI_SCHEME = "https"
        private const val VIEW_URI_HOST = "cloud.example"
        private const val VIEW_URI_PATH_PREFIX = "/a/"

        // пейлоад пушей с переданными тревогами имеет вид:
        // alarm_db_id — идентификатор тревоги
        // alarm_state — ‹0 / 1› ——— тревога начата / завершена
        // message_id — идентификатор нотификации (для того, чтобы показывать / обновлять её)
        // title — заголовок (опционален)
        // description — описание (опционален)
        // и хотя с формальной точки зрения, всё это должны быть строки,
        // на деле в alarm_db_id точно помещается long, а в alarm_state и message_id — int,
        // остальное как пойдёт
        const val PAYLOAD_ALARM_ID = "alarm_db_id"
        const val PAYLOAD_ALARM_STATE = "alarm_state"
        const val PAYLOAD_MESSAGE_ID = "message_id"

        const val PAYLOAD_TITLE = "title"
        const val PAYLOAD_DESCRIPTION = "description"

        const val PAYLOAD_DELETE_IDS = "del_ids"
    }

    private val notificationHelper = NotificationHelper(this)

    override fun onMessageReceived(message: RemoteMessage) {
        when {
            // A message id takes precedence, so a payload holding both keys is never treated as a
            // delete list.
            message.data.containsKey(PAYLOAD_MESSAGE_ID) -> sendNotification(message.data)
            message.data.containsKey(PAYLOAD_DELETE_IDS) -> cancelNotifications(message.data)
        }
    }

    override fun onNewToken(token: String) {
        updateRecipient(token)
    }

    private fun sendNotification(data: Map<String, String>) {
        // Messages with a missing or non-numeric alarm id or message id are dropped without any
        // notification change.
        val dbId = data[PAYLOAD_ALARM_ID]?.toLongOrNull() ?: return
        val messageId = data[PAYLOAD_MESSAGE_ID]?.toIntOrNull() ?: return

        // A missing or unparsable state counts as 0, meaning the alarm is still going on.
        val state = data[PAYLOAD_ALARM_STATE]?.toIntOrNull() ?: 0

        // 1 — тревога закончилась, отменяем показ нотификации
        if (state >= 1) {
            // Any state of 1 or more, 2 included, cancels the notification under the same tag and
            // message id that it was shown with.
            notificationHelper.cancel(NOTIFICATION_TAG, messageId)

            return
        }

        val uri = Uri.Builder().apply {
            scheme(VIEW_URI_SCHEME)
            authority(VIEW_URI_HOST)
            path(VIEW_URI_PATH_PREFIX)

            appendPath(dbId.toString())
        }.build()

        // messageId also serves as the request code, so each alarm gets its own PendingIntent, and
        // FLAG_ONE_SHOT lets it be sent once.
        val pending = PendingIntent.getActivity(
                this, messageId,
                Intent(Intent.ACTION_VIEW, uri, this, SplashScreenActivity::class.java),
                PendingIntent.FLAG_ONE_SHOT
        )

        // A missing title falls back to the string resource, and a missing description becomes
        // empty text.
        val title = data[PAYLOAD_TITLE] ?: getString(R.string.title_alarm)
        val desc = data[PAYLOAD_DESCRIPTION].orEmpty()

        notificationHelper.notify(
                NOTIFICATION_TAG, messageId,
                notificationHelper.newAlarmNotification(title, desc, pending)
        )
    }

    private fun cancelNotifications(data: Map<String, String>) {
        // The value is parsed as a JSON array of ints, for example [3,7], and malformed JSON makes
        // parse throw. getValue cannot miss here because onMessageReceived checked the key.
        Json.parse(Int.serializer().list, data.getValue(PAYLOAD_DELETE_IDS)).forEach { messageId ->
            notificationHelper.cancel(NOTIFICATION_TAG, messageId)
        }
    }

    private fun updateRecipient(to: String) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The current token is read before it is overwritten, so one edit shifts it to the
        // previous key and stores the new one.
        val prevToken = defaultSharedPreferences.getString(PREFERENCE_KEY_ALARMS_FCM_CURRENT_TOKEN, "")
        defaultSharedPreferences.edit().apply {
            putString(PREFERENCE_KEY_ALARMS_FCM_PREVIOUS_TOKEN, prevToken)
            putString(PREFERENCE_KEY_ALARMS_FCM_CURRENT_TOKEN, to)
        }.apply()
    }
}
