/*
 * Holds one alarm's id, category, creation time in microseconds and UTC offset.
 */
package dssl.client.db.entity.alarms

data class LastAlarmView(
    val id: Long,
    val categoryId: Long,
    val createdTimestampMicros: Long,
    val utcOffsetMinutes: Long,
    val deviceName: String? = null,
    val description: String? = null
)
