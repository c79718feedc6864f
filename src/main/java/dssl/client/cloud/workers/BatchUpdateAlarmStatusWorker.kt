/*
 * Sets one alarm status on a group of alarms as background work run by WorkManager, by handing the
 * request to AlarmsRepository.batchUpdateStatus. A caller builds the input with createInputData,
 * which writes the status, the timestamp and any optional filters under private keys. doWork reads
 * them back with the same keys, turns them into nullable sets, and passes them on together with
 * this work's id. A thrown exception inside the try is logged and the work is retried.
 */
package dssl.client.cloud.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.cloud.AlarmsRepository
import dssl.client.models.AlarmStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class BatchUpdateAlarmStatusWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val repository: AlarmsRepository
) : CoroutineWorker(context, workerParams) {

    interface Factory : ChildWorkerFactory

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Missing or unknown status throws here, outside the try block, so this error is not
        // turned into a retry.
        val status = checkNotNull(inputData.getString(KEY_STATUS)).let { AlarmStatus.valueOf(it) }
        // createInputData always writes the timestamp, so the 0 default only applies to input
        // built another way.
        val timestamp = inputData.getLong(KEY_TIMESTAMP, 0)
        // -1 marks a missing pivot id
        val pivotAlarmId = inputData.getLong(KEY_PIVOT_ALARM_ID, -1L).takeIf { it != -1L }
        // An absent array gives null, so no filter is sent; toSet also drops duplicate ids.
        val categoryIds = inputData.getLongArray(KEY_CATEGORY_IDS)?.toSet()
        val statuses = inputData.getStringArray(KEY_STATUSES)?.map { AlarmStatus.valueOf(it) }?.toSet()
        val alarmIds = inputData.getLongArray(KEY_ALARM_IDS)?.toSet()

        try {
            // The work request's UUID string is passed as workId.
            repository.batchUpdateStatus(
                workId = id.toString(),
                status = status,
                timestampMicros = timestamp,
                pivotAlarmId = pivotAlarmId,
                categoryIds = categoryIds,
                statuses = statuses,
                alarmIds = alarmIds
            )
            return@withContext Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Failed to update alarms status")
            // Retry lets WorkManager run this work again later under its backoff policy.
            return@withContext Result.retry()
        }
    }

    companion object {
        private const val KEY_STATUS = "key_status"
        private const val KEY_TIMESTAMP = "key_timestamp"
        private const val KEY_PIVOT_ALARM_ID = "key_pivot_alarm_id"
        private const val KEY_STATUSES = "key_statuses"
        private const val KEY_CATEGORY_IDS = "key_category_ids"
        private const val KEY_ALARM_IDS = "keys_alarm_ids"

        fun createInputData(
            status: AlarmStatus,
            timestampMicros: Long,
            pivotAlarmId: Long? = null,
            categoryIds: LongArray? = null,
            statuses: Set<AlarmStatus>? = null,
            alarmIds: LongArray? = null
        ): Data = Data.Builder().apply {
            if (alarmIds != null) {
                // alarmIds rules out pivotAlarmId and categoryIds but may still be combined with
                // statuses; a clash throws IllegalArgumentException when the input is built.
                require(pivotAlarmId == null && categoryIds == null) {
                    "alarmIds can't be provided with other optional parameters."
                }
            }
            // doWork parses this string with AlarmStatus.valueOf, so it must be the constant's
            // name.
            putString(KEY_STATUS, status.toString())
            putLong(KEY_TIMESTAMP, timestampMicros)
            if (pivotAlarmId != null) putLong(KEY_PIVOT_ALARM_ID, pivotAlarmId)
            if (categoryIds != null) putLongArray(KEY_CATEGORY_IDS, categoryIds)
            if (statuses != null) putStringArray(KEY_STATUSES, statuses.map { it.toString() }.toTypedArray())
            if (alarmIds != null) putLongArray(KEY_ALARM_IDS, alarmIds)
        }.build()
    }
}
