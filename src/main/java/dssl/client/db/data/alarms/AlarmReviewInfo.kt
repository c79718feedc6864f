/*
 * Records who reviewed an alarm and when, as Room columns embedded inside AlarmProcessingInfo.
 */
package dssl.client.db.data.alarms

import androidx.room.ColumnInfo

data class AlarmReviewInfo(
    @ColumnInfo val reviewer: String,
    @ColumnInfo val reviewTimestampMicros: Long
)
