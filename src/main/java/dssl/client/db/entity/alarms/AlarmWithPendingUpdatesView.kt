/*
 * Room view listing only alarms that have at least one unsynced change: each alarm row is
 * left-joined with three per-alarm unsynced tables and kept when any of their columns is non-null.
 */
package dssl.client.db.entity.alarms

import androidx.room.DatabaseView
import androidx.room.Embedded
import androidx.room.TypeConverters
import dssl.client.db.data.alarms.AlarmData
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.models.AlarmPriority
import dssl.client.models.DeviceType

/**
 * Left joins keep an alarm that has rows in only some of the unsynced tables, with the missing
 * columns null; an alarm with a row in none of them fails the where clause and is left out.
 */
@DatabaseView(
    "select alarms.*, unsynced_is_read, unsynced_last_comment_id, unsynced_status " +
            "from alarms " +
            "left join unsynced_is_read on alarms.id = unsynced_is_read.alarm_id " +
            "left join unsynced_last_comment_id on alarms.id = unsynced_last_comment_id.alarm_id " +
            "left join unsynced_status on alarms.id = unsynced_status.alarm_id " +
            "where unsynced_is_read is not null or unsynced_last_comment_id is not null " +
            "or unsynced_status is not null"
)
data class AlarmWithPendingUpdatesView(
    override val id: Long,
    override val categoryId: Long,
    override val primaryAccount: String,
    override val createdTimestampMicros: Long,
    override val utcOffsetMinutes: Long,
    override val deviceGuid: String,
    override val deviceName: String? = null,
    override val deviceType: DeviceType? = null,
    override val description: String? = null,
    @TypeConverters(AlarmConverters::class)
    override val priority: AlarmPriority? = null,
    @Embedded
    override val processingInfo: AlarmProcessingInfo
) : AlarmData
