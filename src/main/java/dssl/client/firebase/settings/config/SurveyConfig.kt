/*
 * Survey settings decoded from Remote Config JSON; due_date and max_display_count map to
 * camel-case properties.
 */
package dssl.client.firebase.settings.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SurveyConfig(
    val url: String,
    val title: String,
    val text: String,
    val interval: Long,
    @SerialName("due_date") val dueDate: String,
    @SerialName("max_display_count") val maxDisplayCount: Long
)
