/*
 * Summarises one alarm by id, microsecond creation time, and optional device name and description.
 */
package dssl.client.db.data.alarms

data class LastAlarm(
    val id: Long,
    val createdTimestampMicros: Long,
    val deviceName: String? = null,
    val description: String? = null
)
