/*
 * Builds the app's notifications and posts or cancels them through the system notification
 * service. Each builder method first registers the channel it targets, then assembles a
 * NotificationCompat notification on that channel id and returns it without showing it. The caller
 * hands that result to notify with an id (and optional tag), and can later remove it with the
 * cancel methods. The four channel objects are built lazily and reused for the life of the helper.
 * Channel creation and deletion run only on Android O and later; on older versions the builders
 * still work and the channel id is ignored.
 */
package dssl.client.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dssl.client.R

/**
 * Wraps the given context, so getString, getSystemService and the builders below resolve resources
 * against it.
 */
class NotificationHelper(base: Context) : ContextWrapper(base) {

    /** [NotificationManager] instance. */
    private val manager by lazy {
        // Looked up once, on first use, and shared by every notify, cancel and channel call.
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /** Downloads notification channel. */
    private val downloadsChannel by lazy {
        // Built lazily because NotificationChannel exists only from API 26, and the shown code
        // reads this property only inside an SDK check, so older devices never construct it; the
        // name string is resolved at that first access.
        NotificationChannel(
            DOWNLOADS_CHANNEL_ID,
            getString(R.string.downloads_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Lights, importance and lock-screen visibility take effect only when the system first
            // creates the channel; later createNotificationChannel calls with the same id leave
            // them unchanged.
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    /** Healths notification channel. */
    private val healthsChannel by lazy {
        NotificationChannel(
            HEALTHS_CHANNEL_ID,
            getString(R.string.healths_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    /** Alarms notification channel. */
    private val alarmsChannel by lazy {
        // High importance, unlike the default-importance downloads and healths channels, lets
        // alarm notifications appear as heads-up banners on O and later.
        NotificationChannel(
            ALARMS_CHANNEL_ID,
            getString(R.string.alarms_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    /** Information notification channel. */
    private val informationChannel by lazy {
        NotificationChannel(
            INFORMATION_CHANNEL_ID,
            getString(R.string.information_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Only this channel shows full content on a secure lock screen; the other three use
            // private visibility, which hides the content there.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
    }

    /**
     * Creates screenshot notification.
     */
    fun newScreenshotNotification(title: String, body: String, pendingIntent: PendingIntent): Notification {
        // On O and later a notification posted to a channel that doesn't exist is not shown, so
        // the channel is registered before every build; creating an already existing id does no
        // harm.
        createDownloadsChannel()
        val now = java.lang.System.currentTimeMillis()
        return NotificationCompat.Builder(this@NotificationHelper, DOWNLOADS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                setWhen(now)
                setSmallIcon(R.drawable.ic_screenshot)
                // On O and later the channel settings decide sound and lights, so these defaults
                // mainly affect older versions.
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                setContentIntent(pendingIntent)
            }
            .build()
    }

    /**
     * Creates server archive progress notification.
     */
    fun newExportArchiveProgressNotification(
        title: String,
        body: String,
        startTimeMillis: Long,
        progress: Int,
        maxProgress: Int,
        isIndeterminate: Boolean,
        cancelIntent: PendingIntent
    ): Notification {
        createDownloadsChannel()
        return NotificationCompat.Builder(this@NotificationHelper, DOWNLOADS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                // Progress updates are re-posted under the same id, and this keeps each update
                // from sounding again.
                setOnlyAlertOnce(true)
                // Uses the caller's start time rather than now, so the shown time stays fixed
                // across updates.
                setWhen(startTimeMillis)
                // Argument order is max, then progress: maxProgress 120 with progress 30 fills a
                // quarter of the bar; when isIndeterminate is true, both numbers are ignored.
                setProgress(maxProgress, progress, isIndeterminate)
                setSmallIcon(android.R.drawable.stat_sys_download)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                // Icon 0 gives a text-only cancel button that fires cancelIntent.
                addAction(0, getString(R.string.cancel), cancelIntent)
            }
            .build()
    }

    /**
     * Creates server archive export success notification.
     */
    fun newExportArchiveSuccessNotification(
        title: String,
        body: String,
        viewIntent: PendingIntent,
        shareIntent: PendingIntent
    ): Notification {
        createDownloadsChannel()
        return NotificationCompat.Builder(this@NotificationHelper, DOWNLOADS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                setSmallIcon(R.drawable.ic_screenshot)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                setContentIntent(viewIntent)
                // Adds a share button next to the tap action, which opens viewIntent.
                addAction(android.R.drawable.ic_menu_share, getString(R.string.action_share), shareIntent)
            }
            .build()
    }

    /**
     * Creates server archive export error notification.
     */
    fun newExportArchiveErrorNotification(title: String, body: String): Notification {
        createDownloadsChannel()
        return NotificationCompat.Builder(this@NotificationHelper, DOWNLOADS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                setSmallIcon(R.drawable.ic_screenshot)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                // The expanded view shows the whole error text instead of the single truncated
                // line from setContentText.
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }
            .build()
    }

    /**
     * Creates health notification.
     */
    fun newHealthNotification(
        title: String,
        body: String,
        pendingIntent: PendingIntent,
        isCloudServer: Boolean,
        isBadServerHealth: Boolean
    ): Notification {
        createHealthsChannel()
        return NotificationCompat.Builder(this@NotificationHelper, HEALTHS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                // Icon depends only on isCloudServer, while the accent colour below depends only
                // on health: a cloud server in bad health gets the cloud icon tinted with
                // colorError.
                setSmallIcon(
                    if (isCloudServer) R.drawable.cloud_server_health_off
                    else R.drawable.server_health_off
                )
                val color = if (isBadServerHealth) R.color.colorError else R.color.colorSuccess
                setColor(ContextCompat.getColor(this@NotificationHelper, color))
                setDefaults(Notification.DEFAULT_SOUND)
                setContentIntent(pendingIntent)
            }
            .build()
    }

    /**
     * Creates alarm notification.
     */
    fun newAlarmNotification(title: String, body: String, pendingIntent: PendingIntent): Notification {
        createAlarmsChannel()
        return NotificationCompat.Builder(this@NotificationHelper, ALARMS_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                // Unlike the other builders, re-posting an alarm under the same id alerts again
                // each time.
                setOnlyAlertOnce(false)
                setDefaults(Notification.DEFAULT_ALL)
                setSmallIcon(R.drawable.ic_alarms)
                setContentIntent(pendingIntent)
            }
            .build()
    }

    /**
     * Creates information notification.
     */
    fun newInformationNotification(
        title: String,
        body: String,
        pendingIntent: PendingIntent,
        forgetIntent: PendingIntent
    ): Notification {
        createInformationChannel()
        return NotificationCompat.Builder(this@NotificationHelper, INFORMATION_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setDefaults(Notification.DEFAULT_ALL)
                setSmallIcon(R.drawable.ic_info)
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                setContentIntent(pendingIntent)
                // Second button, next to the tap action, that fires forgetIntent.
                addAction(0, applicationContext.getString(R.string.dont_ask_again), forgetIntent)
            }
            .build()
    }

    /**
     * Creates add camera information notification.
     */
    fun newAddCameraNotification(title: String, body: String, pendingIntent: PendingIntent?): Notification {
        createInformationChannel()
        return NotificationCompat.Builder(this@NotificationHelper, INFORMATION_CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                setDefaults(Notification.DEFAULT_ALL)
                setSmallIcon(R.drawable.ic_info)
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                // pendingIntent may be null, in which case tapping the notification launches
                // nothing and only dismisses it.
                setContentIntent(pendingIntent)
            }
            .build()
    }

    /**
     * Creates downloads notification channel.
     */
    fun createDownloadsChannel() {
        // Each of these four methods guards on API level the same way, so calling them on older
        // devices does nothing.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.createNotificationChannel(downloadsChannel)
        }
    }

    /**
     * Creates healths notification channel.
     */
    fun createHealthsChannel() {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.createNotificationChannel(healthsChannel)
        }
    }

    /**
     * Creates alarms notification channel.
     */
    fun createAlarmsChannel() {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.createNotificationChannel(alarmsChannel)
        }
    }

    /**
     * Creates information notification channel.
     */
    fun createInformationChannel() {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.createNotificationChannel(informationChannel)
        }
    }

    /**
     * Deletes screenshots notification channel.
     */
    fun deleteScreenshotsChannel() {
        // DOWNLOADS_CHANNEL_ID holds "screenshots", so this removes the channel shared by the
        // screenshot and all export notifications; the next builder call on it creates it again.
        deleteChannelById(DOWNLOADS_CHANNEL_ID)
    }

    /**
     * Deletes healths notification channel.
     */
    fun deleteHealthsChannel() {
        deleteChannelById(HEALTHS_CHANNEL_ID)
    }

    /**
     * Deletes alarms notification channel.
     */
    fun deleteAlarmsChannel() {
        deleteChannelById(ALARMS_CHANNEL_ID)
    }

    /**
     * Deletes information notification channel.
     */
    fun deleteInformationChannel() {
        deleteChannelById(INFORMATION_CHANNEL_ID)
    }

    /**
     * [NotificationManager.notify].
     */
    fun notify(tag: String?, id: Int, notification: Notification) {
        manager.notify(tag, id, notification)
    }

    /**
     * [NotificationManager.notify].
     */
    fun notify(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    /**
     * [NotificationManager.cancel].
     */
    fun cancel(tag: String?, id: Int) {
        manager.cancel(tag, id)
    }

    /**
     * [NotificationManager.cancel].
     */
    fun cancel(id: Int) {
        manager.cancel(id)
    }

    /**
     * [NotificationManager.cancelAll].
     */
    fun cancelAll() {
        manager.cancelAll()
    }

    /**
     * Cancels all active notifications shown with given [tag].
     */
    fun cancelAllByTag(tag: String?) {
        // Matches tags with ==, so a null tag cancels only notifications posted without a tag;
        // activeNotifications lists just this app's notifications.
        manager.activeNotifications.asSequence()
            .filter { it.tag == tag }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Creates notification channel using [createChannel] provided.
     */
    private inline fun createChannel(
        crossinline createChannel: () -> NotificationChannel
    ) {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.createNotificationChannel(createChannel())
        }
    }

    /**
     * Deletes channel with specified [channelId].
     */
    private fun deleteChannelById(channelId: String) {
        // Deleting drops the channel's notifications; recreating the same id later restores the
        // settings the user had.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            manager.deleteNotificationChannel(channelId)
        }
    }

    /**
     * These ids identify the channels to the system and to the user's per-channel settings;
     * changing one creates a new channel and leaves the old one registered.
     */
    companion object {

        /** Downloads notification channel id. */
        private const val DOWNLOADS_CHANNEL_ID = "screenshots"

        /** Healths notification channel id. */
        private const val HEALTHS_CHANNEL_ID = "healths"

        /** Alarms notification channel id. */
        private const val ALARMS_CHANNEL_ID = "alarms"

        /** Information notification channel id. */
        private const val INFORMATION_CHANNEL_ID = "information"
    }
}
