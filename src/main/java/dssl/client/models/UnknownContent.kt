/*
 * Keeps an alarm content's id together with its raw type string.
 */
package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnknownContent(
    @SerialName("content_id") override val contentId: String,
    val type: String
) : AlarmContent()
