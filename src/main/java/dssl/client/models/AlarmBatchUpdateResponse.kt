/*
 * Result of a batch alarm update: nullable lists of updated and failed alarm IDs.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmBatchUpdateResponse(
    val updated: List<Long>? = null,
    val failed: List<Long>? = null
)
