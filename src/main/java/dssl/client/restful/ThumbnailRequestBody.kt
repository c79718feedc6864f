/*
 * Wraps an optional list of ThumbnailRequestDevice entries for serialization; the list defaults to
 * null when none is given.
 */
package dssl.client.restful

import kotlinx.serialization.Serializable

@Serializable
data class ThumbnailRequestBody(
    val thumbnails: List<ThumbnailRequestDevice>? = null
)
