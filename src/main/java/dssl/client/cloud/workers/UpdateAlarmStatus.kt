/*
 * Sets the status of a single alarm for an account as background work run by WorkManager.
 * createInputData packs the alarm id, the account, the status name and the timestamp; doWork reads
 * them back and calls AlarmsRepository.updateStatus with this work's id. A thrown exception inside
 * the try is logged and the work is retried.
 */
package dssl.client.cloud.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.cloud.AlarmsRepository
import dssl.client.models.AlarmStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class UpdateAlarmStatus(
    context: Context,
    workerParams: WorkerParameters,
    private val repository: AlarmsRepository
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing id reads as 0 rather than failing.
        val alarmId = inputData.getLong(KEY_ALARM_ID, 0)
        // A missing account or status throws here, before the try, so it is not retried.
        val primaryAccount = checkNotNull(inputData.getString(KEY_PRIMARY_ACCOUNT))
        val status = AlarmStatus.valueOf(checkNotNull(inputData.getString(KEY_STATUS)))
        val timestamp = inputData.getLong(KEY_TIMESTAMP, 0)
        try {
            // The work request's UUID string is passed first, followed by the values read above.
            repository.updateStatus(id.toString(), alarmId, primaryAccount, status, timestamp)
            return@withContext Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Error updating alarm status")
            return@withContext Result.retry()
        }
    }

    interface Factory : ChildWorkerFactory

    companion object {
        private const val KEY_ALARM_ID = "alarm_id"
        private const val KEY_STATUS = "status"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_PRIMARY_ACCOUNT = "primary_account"

        /**
         * The status is stored as its string form because Data holds only primitive types, strings
         * and their arrays.
         */
        fun createInputData(
            alarmId: Long,
            primaryAccount: String,
            status: AlarmStatus,
            timestampMicros: Long
        ): Data = workDataOf(
            KEY_ALARM_ID to alarmId,
            KEY_PRIMARY_ACCOUNT to primaryAccount,
            KEY_STATUS to status.toString(),
            KEY_TIMESTAMP to timestampMicros
        )
    }
}
