/*
 * Schedules background work that reports this device's push token to the Cloud or revokes it on a
 * given node. Both tokens are read from shared preferences on every access and fall back to empty
 * strings. They are packed into worker input data. Registration and revocation share one unique
 * work name under REPLACE, so each newly enqueued request cancels any pending or running request
 * of either kind.
 */
package dssl.client.cloud

import android.content.SharedPreferences

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PushRecipientRegistry @Inject constructor(
    private val storage: SharedPreferences,
    private val workManager: WorkManager
) {
    companion object {
        const val TAG_UPDATE_RECIPIENT_TOKEN = "tag_push_recipient_token"
    }

    private val currentToken: String
        get() = storage.getString("CurrentAlarmsToken", "") as String

    private val previousToken: String
        get() = storage.getString("PreviousAlarmsToken", "") as String

    /**
     * Updates the Cloud notification push recipient token
     *
     * Important: the firebase token must alredy be saved it storage
     */
    fun register() {
        enqueue<UpdatePushRecipientWorker>(
            UpdatePushRecipientWorker.createInputData(currentToken, previousToken)
        )
    }

    /**
     * Removes the specified recipient from the notification push delivery list
     */
    fun unregister(node: String, sid: String) {
        // An empty node or sid queues nothing, which matters because the revoke worker builds its
        // base URL from the node.
        if (node.isEmpty() || sid.isEmpty()) {
            return
        }

        enqueue<RevokePushRecipientWorker>(
            RevokePushRecipientWorker.createInputData(node, sid, currentToken)
        )
    }

    private inline fun <reified T : ListenableWorker> enqueue(inputData: Data) {
        val request = OneTimeWorkRequestBuilder<T>()
            .setInputData(inputData)
            .build()

        workManager.enqueueUniqueWork(TAG_UPDATE_RECIPIENT_TOKEN, ExistingWorkPolicy.REPLACE, request)
    }
}
