/*
 * Holds one alarm record decoded through kotlinx.serialization, with each property bound to its
 * snake_case key by SerialName, so renaming a Kotlin property leaves the serialized form
 * unchanged.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without a default are required, and decoding fails when their key is absent; the
 * nullable ones default to null, so records lacking those keys still decode.
 */
@Serializable
data class AlarmModel(
    @SerialName("db_id") val id: Long,
    @SerialName("category_id") val categoryId: Long,
    @SerialName("primary_account") val primaryAccount: String,
    @SerialName("created_ts") val createdTimestampMicros: Long,
    @SerialName("utc_offset_min") val utcOffsetMinutes: Long,
    @SerialName("device_guid") val deviceGuid: String,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("device_type") val deviceType: DeviceType? = null,
    @SerialName("description") val description: String? = null,
    @SerialName("priority") val priority: AlarmPriority? = null,
    @SerialName("confirmable") val isConfirmable: Boolean,
    @SerialName("status") val status: AlarmStatus? = null,
    @SerialName("reviewer") val reviewer: String? = null,
    @SerialName("review_ts") val reviewTimestampMicros: Long? = null,
    @SerialName("contents") val contents: List<AlarmContent>? = null
)
