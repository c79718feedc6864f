/*
 * Reads an asset file fully as text, or returns null on IOException.
 */
package dssl.client.extensions

import android.content.res.AssetManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.text.Charsets

fun AssetManager.readText(filename: String, charset: Charset = Charsets.UTF_8): String? = try {
    // use closes the reader and the asset stream even when reading fails.
    BufferedReader(InputStreamReader(open(filename), charset)).use { it.readText() }
} catch (e: IOException) {
    null
}
