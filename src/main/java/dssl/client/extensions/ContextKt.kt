/*
 * Wraps ContextCompat lookups so that a missing system service fails with IllegalStateException,
 * and caches a raw resource as a file.
 */
package dssl.client.extensions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

inline fun <reified T : Any> Context.requireSystemService(): T {
    return checkNotNull(ContextCompat.getSystemService(this, T::class.java)) {
        "${T::class.java.canonicalName} is not a supported system service."
    }
}

fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

fun Context.copyToCache(resourceFile: Int): File {
    val file = File(cacheDir, "privacy_policy.pdf")
    // The copy happens only when the file is absent, so an existing file is returned unchanged
    // whatever resourceFile is.
    if (!file.exists()) {
        resources.openRawResource(resourceFile).use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
    }

    return file
}
