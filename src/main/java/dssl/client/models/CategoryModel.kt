/*
 * Serializable category record whose JSON keys db_id, unread, unreacted and last_alarm map to
 * renamed properties; every field except id has a default when its key is absent.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryModel(
    @SerialName("db_id")
    val id: Long,
    val name: String = "",
    val description: String? = null,
    @SerialName("unread")
    val unreadCount: Int = 0,
    @SerialName("unreacted")
    val unprocessedCount: Int = 0,
    @SerialName("last_alarm")
    val lastAlarm: AlarmModel? = null
)
