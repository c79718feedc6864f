package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend response after it has stored an alarm.
 *
 * @param status Result of the store operation
 * @param errorDescription
 *          Description of the error, or null when the response carries none.
 */
@Serializable
data class AlarmStoreResponse(
    val status: AlarmStoreStatus,
    @SerialName("error_description") val errorDescription: String? = null
)
