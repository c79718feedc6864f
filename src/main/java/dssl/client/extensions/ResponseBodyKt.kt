package dssl.client.extensions

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

/**
 * Copy the contents of a [ResponseBody] into [file].
 * @param file The file to receive content from the [ResponseBody]
 */
fun ResponseBody.copyTo(file: File) {
    // Both streams are closed even if the copy fails; an existing file is overwritten.
    byteStream().use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}
