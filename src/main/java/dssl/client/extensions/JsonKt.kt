/*
 * Builds Retrofit converter factories from a kotlinx Json instance or the default Json companion,
 * both declaring the same UTF-8 JSON media type.
 */
package dssl.client.extensions

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Converter

private val JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8")

fun Json.asConverterFactory(): Converter.Factory =
    asConverterFactory(JSON_MEDIA_TYPE)

fun Json.Companion.asConverterFactory(): Converter.Factory =
    asConverterFactory(JSON_MEDIA_TYPE)
