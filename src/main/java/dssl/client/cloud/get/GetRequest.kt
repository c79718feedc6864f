/*
 * Describes a serializable request that selects fields from a category, with optional filters,
 * paging by limit and offset, and sorting.
 */
package dssl.client.cloud.get

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Sort field and sort order are serialized under the keys sortby and order, while the other
 * properties keep their own names.
 */
@Serializable
public data class GetRequest(
   public val category: String,
   public val fields: JsonArray,
   public val filters: List<Filter>? = null,
   public val limit: Int? = null,
   public val offset: Int? = null,
   @SerialName("sortby")
   public val sortField: String? = null,
   @SerialName("order")
   public val sortOrder: SortOrder? = null
)
