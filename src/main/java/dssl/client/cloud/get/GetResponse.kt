/*
 * Decoded reply to a record query: the selected records as raw JSON, the total record count, the
 * primary field name, and the paging window.
 */
package dssl.client.cloud.get

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
data class GetResponse(
    @SerialName("records_selected") val selectedRecords: JsonArray,
    @SerialName("records_total") val totalRecords: Int,
    @SerialName("primary_field") val primaryField: String,
    val limit: Int,
    val offset: Int
)
