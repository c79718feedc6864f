/*
 * Maps a stored alarm record's snake_case serialized keys to Kotlin properties; status is encoded
 * by AlarmStatus's own string serializer.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only idempotencyKey has a default, so input without that key still decodes; input missing any
 * other key fails to decode.
 */
@Serializable
data class AlarmStoreModel(
    @SerialName("parent_db_id") val alarmId: Long,

    @SerialName("primary_account")
    val primaryAccount: String,

    @SerialName("created_ts")
    val createdTimestampMicros: Long,

    @SerialName("status")
    val status: AlarmStatus,

    @SerialName("utc_offset_min")
    val utcOffsetMinutes: Long,

    @SerialName("idempotency_key")
    val idempotencyKey: String? = null
)
