/*
 * Converts alarm enum values and the pending batch-update filter to and from text columns so Room
 * can store them; enums are written as their toString text and read back through valueOf, while
 * the filter is written as JSON.
 */
package dssl.client.db.entity.alarms

import androidx.room.TypeConverter
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter
import dssl.client.models.AlarmPriority
import dssl.client.models.AlarmStatus
import dssl.client.models.DeviceType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class AlarmConverters {
    /**
     * Properties equal to their default values are left out of the stored JSON and are restored
     * from those defaults when it is parsed.
     */
    private val json = Json(JsonConfiguration.Stable.copy(encodeDefaults = false))

    @TypeConverter
    fun fromAlarmPriority(value: AlarmPriority?) = value?.toString()

    @TypeConverter
    fun toAlarmPriority(string: String?) = string?.let { AlarmPriority.valueOf(it) }

    @TypeConverter
    fun fromAlarmStatus(value: AlarmStatus?) = value?.toString()

    @TypeConverter
    fun toAlarmStatus(string: String?) = string?.let { AlarmStatus.valueOf(it) }

    @TypeConverter
    fun fromPendingAlarmBatchUpdateFilter(value: PendingAlarmBatchUpdateFilter) =
        json.stringify(PendingAlarmBatchUpdateFilter.serializer(), value)

    @TypeConverter
    fun toPendingAlarmBatchUpdateFilter(string: String) =
        json.parse(PendingAlarmBatchUpdateFilter.serializer(), string)

    @TypeConverter
    fun fromDeviceType(value: DeviceType?) = value?.toString()

    @TypeConverter
    fun toDeviceType(string: String?) = string?.let { DeviceType.valueOf(it) }
}
