/*
 * Holds a decoded alarm subscription reply: an optional token, alarms, category changes, and sets
 * of removed category ids and device guids. Any absent key falls back to null or empty.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlarmSubscribeResponse(
    val token: String? = null,
    val alarms: List<AlarmModel> = emptyList<AlarmModel>(),
    @SerialName("categories")
    val categoryDiffs: List<CategoryDiffModel> = emptyList<CategoryDiffModel>(),
    @SerialName("removed_categories")
    val removedCategoryIds: Set<Long> = emptySet(),
    @SerialName("removed_devices")
    val removedDeviceGuids: Set<String> = emptySet()
)
