/*
 * Describes an alarm category with its unprocessed count, mute flag and optional latest alarm.
 */
package dssl.client.db.data.alarms

data class AlarmCategory(
    val id: Long,
    val name: String,
    val unprocessedCount: Int,
    val isMuted: Boolean,
    val lastAlarm: LastAlarm? = null
)
