package dssl.client.db.data.alarms

import androidx.room.ColumnInfo
import androidx.room.Embedded
import dssl.client.models.AlarmStatus

data class AlarmProcessingInfo(
    @ColumnInfo val isConfirmable: Boolean,
    @ColumnInfo val status: AlarmStatus,
    @Embedded
    val reviewInfo: AlarmReviewInfo? = null
) {
    /**
     * New is never processed; Read counts as processed only for non-confirmable alarms.
     */
    val isProcessed: Boolean
        get() = status != AlarmStatus.New && (!isConfirmable || status != AlarmStatus.Read)

    companion object {
        private val CONFIRMABLE_ALARM_STATUSES = setOf(AlarmStatus.Confirmed, AlarmStatus.Cancelled)
    }

    /**
     * Gets status valid for current processing info
     * @param status Status which valid for confirmable alarms
     * @return [status] for confirmable alarms, [AlarmStatus.Read] otherwise
     */
    fun getValidStatus(status: AlarmStatus) =
        if (isConfirmable || status !in CONFIRMABLE_ALARM_STATUSES)
            /**
             * Confirmed or Cancelled on a non-confirmable alarm becomes Read, e.g. Confirmed gives
             * Read when isConfirmable is false.
             */
            status
        else
            AlarmStatus.Read
}
