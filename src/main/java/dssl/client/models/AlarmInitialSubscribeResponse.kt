/*
 * Holds a subscription token and its categories, which default to empty when absent.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmInitialSubscribeResponse(
        val token: String,
        val categories: List<CategoryModel> = listOf()
)
