package dssl.client.extensions

import okhttp3.RequestBody
import okio.Buffer

/**
 * Convert an okhttp3 [RequestBody] into a string
 * @receiver An okhttp3 [RequestBody]
 * @return The content of the body as a String, or an empty String on failure
 */
fun RequestBody.convertToString(): String = try {
    val buffer = Buffer()
    // Any failure while writing the body yields an empty string, so an empty result can mean
    // either no content or an error.
    writeTo(buffer)
    buffer.readUtf8()
} catch (e: Exception) {
    ""
}
