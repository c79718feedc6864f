/*
 * Wraps the JSON object read from the info_messages key of a response.
 */
package dssl.client.screens.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class InfoMessagesResponse(
    @SerialName("info_messages") val messages: JsonObject
)
