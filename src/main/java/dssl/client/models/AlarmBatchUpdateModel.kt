/*
 * Serializable alarm status update; when review_ts or filter are missing from the input, they take
 * their null defaults.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class AlarmBatchUpdateModel(
    val status: AlarmStatus,
    @SerialName("review_ts")
    val timestampMicros: Long? = null,
    val filter: AlarmFilterModel? = null
)
