/*
 * Decodes a JSON object whose required thumbnails key holds a list of thumbnail entries.
 */
package dssl.client.restful

import kotlinx.serialization.Serializable

@Serializable
data class ThumbnailResponseBody (
    val thumbnails: List<ThumbnailResponse>
)
