package dssl.client.cloud.get

import dssl.client.extensions.asConverterFactory
import dssl.client.network.build
import dssl.client.restful.Cloud
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Retrofit

/**
 * Runs a [Query] as the cloud's get request at the primary home node and decodes the first record
 * it selects.
 */
class GetClient(private val cloud: Cloud) {

    /**
     * Suspends until the cloud holds a session. Throws [NoSuchElementException] when nothing
     * matches the query.
     */
    suspend fun <T> get(serializer: DeserializationStrategy<T>, query: Query): T {
        // An empty session id means there is no session yet, so it is skipped. If sidUpdates
        // completes before a non-empty id arrives, awaitFirst throws NoSuchElementException.
        val sid = cloud.sidUpdates.filter { it.isNotEmpty() }.awaitFirst()
        // The API is built on every call from cloud.primaryHome, so a changed home node is used by
        // the next call.
        val api = Retrofit.Builder()
            .baseUrl("https://${cloud.primaryHome}")
            .addConverterFactory(json.asConverterFactory())
            .build(TIMEOUT_MS, TIMEOUT_MS)
            .create(GetApi::class.java)
        val response = api.get(sid, query.toRequest())
        // Only the first selected record is decoded. Any further records in the response are
        // dropped, whatever the query's limit.
        val record = response.selectedRecords.firstOrNull()
            ?: throw NoSuchElementException("No record of '${query.category}' matches the query")
        return json.fromJson(serializer, record)
    }

    companion object {
        private const val TIMEOUT_MS = 10000L

        // Optional request fields left null are not sent; record fields the caller does not
        // decode are skipped.
        private val json = Json(JsonConfiguration.Stable.copy(encodeDefaults = false, strictMode = false))

        /**
         * Fields of the category go by name; fields of its subcategory go as one object that
         * holds their names under the subcategory's name, e.g. ["device_guid", {"channels":
         * ["resource_guid"]}].
         */
        private fun Query.toRequest(): GetRequest {
            val fields = mutableListOf<JsonElement>()
            val subcategoryFields = mutableListOf<JsonElement>()
            for (field in selectedFields) {
                // This is an identity check, not equality. Only fields whose category is this very
                // subcategory object are nested; every other field goes at the top level by name.
                if (field.category === category.subcategory) {
                    subcategoryFields.add(JsonPrimitive(field.name))
                } else {
                    fields.add(JsonPrimitive(field.name))
                }
            }
            val subcategory = category.subcategory
            // The subcategory object is left out when none of its fields is selected. When
            // present, it always follows the top-level names.
            if (subcategory != null && subcategoryFields.isNotEmpty()) {
                fields.add(JsonObject(mapOf(subcategory.categoryName to JsonArray(subcategoryFields))))
            }
            // The single filter is sent as a one-element list. For sortByField, first is the field
            // and second is the order; both stay null when the pair is null.
            return GetRequest(
                category = category.categoryName,
                fields = JsonArray(fields),
                filters = filter?.let { listOf(it) },
                limit = limit,
                offset = offset,
                sortField = sortByField?.first,
                sortOrder = sortByField?.second
            )
        }
    }
}
