/*
 * Serializable category record that requires the db_id key; name, description and the unread and
 * unreacted counts may be absent and then stay null.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryDiffModel(
    @SerialName("db_id") val id: Long,
    val name: String? = null,
    val description: String? = null,
    @SerialName("unread") val unreadCount: Int? = null,
    @SerialName("unreacted") val unprocessedCount: Int? = null
)
