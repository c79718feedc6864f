/*
 * Wraps the media scanner's callback scan of one file as a suspend call. It returns the Uri the
 * scanner gives the file, or throws if the scanner gives none.
 */
package dssl.client.content

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun Context.scanMediaFile(path: String, mimeType: String? = null): Uri {
    return suspendCancellableCoroutine { cont ->
        MediaScannerConnection.scanFile(
                this, arrayOf(path), arrayOf(mimeType),
                { s, uri ->
                    if (uri != null) {
                        cont.resume(uri)
                    } else {
                        cont.resumeWithException(IllegalStateException("Failed to scan $s"))
                    }
                }
        )
    }
}
