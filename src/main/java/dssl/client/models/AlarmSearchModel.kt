/*
 * Describes an alarm search request as a serializable model, with some properties written under
 * different JSON keys.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a search can be built from any subset of its
 * criteria.
 */
@Serializable
data class AlarmSearchModel(
    @SerialName("pivot_db_id")
    val pivotAlarmId: Long? = null,
    val direction: AlarmSearchDirection? = null,
    val limit: Int? = null,
    @SerialName("from")
    val fromTimestampMicros: Long? = null,
    @SerialName("to")
    val toTimestampMicros: Long? = null,
    @SerialName("device_guids")
    val deviceGuids: Set<String>? = null,
    @SerialName("category_ids")
    val categoryIds: Set<Long>? = null,
    val priorities: Set<AlarmPriority>? = null,
    val statuses: Set<AlarmStatus>? = null
)
