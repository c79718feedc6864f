/*
 * Room row for the alarms table, implementing AlarmData so it can be handled the same way as the
 * pending-updates view.
 */
package dssl.client.db.entity.alarms

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import dssl.client.db.data.alarms.AlarmData
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.models.AlarmPriority
import dssl.client.models.DeviceType

@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey(autoGenerate = true)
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
