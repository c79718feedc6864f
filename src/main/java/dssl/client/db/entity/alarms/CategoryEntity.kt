/*
 * Room row for an alarm category, holding its unread and unprocessed counters, its mute flag and
 * the id of its last alarm.
 */
package dssl.client.db.entity.alarms

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alarm_categories")
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val name: String = "",
    val description: String? = null,
    val unreadCount: Int = 0,
    val unprocessedCount: Int = 0,
    val isMuted: Boolean = false,
    val lastAlarmId: Long? = null
)
