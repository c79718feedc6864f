package dssl.client.extensions

import java.io.EOFException
import java.io.InputStream

fun InputStream.readCompletely(
    array: ByteArray,
    offset: Int = 0,
    length: Int = array.size
): Int {
    var cursor = offset
    var remaining = length
    // A single read may return fewer bytes, so reading repeats until length bytes arrive or the
    // stream ends.
    do {
        val readed = read(array, cursor, remaining)
        if (readed < 0) break
        cursor += readed
        remaining -= readed
    } while (remaining > 0)
    // Returns the bytes actually read; less than length means end of stream.
    return length - remaining
}

fun <T> InputStream.read(
    length: Int,
    convert: (ByteArray) -> T
): T {
    val bytes = ByteArray(length)
    // Reading repeats until length bytes arrive; fewer bytes means the stream ended, which throws EOFException here.
    val readed = readCompletely(bytes)
    if (readed != bytes.size) throw EOFException()
    return convert(bytes)
}
