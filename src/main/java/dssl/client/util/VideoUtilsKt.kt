/*
 * Finds a hardware video decoder for a MediaFormat and can check that it accepts a configuration.
 * getHwCodecInfo uses the codec-list API that suits the SDK level and picks a decoder that lists
 * the format's MIME type and whose name does not contain "google". getHwCodec checks the format
 * against that decoder on Lollipop and above, then creates it by name. It returns null on any
 * failure.
 */
@file:JvmName("VideoUtilsKt")

package dssl.client.util

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import timber.log.Timber

fun MediaCodecInfo.isFormatSupported(format: MediaFormat): Boolean {
    return this.getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME)).isFormatSupported(format)
}

/**
 * Below Lollipop codecInfo is unavailable, so this always reports false there.
 */
fun MediaCodec.isFormatSupported(format: MediaFormat): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.codecInfo.isFormatSupported(format)
    }
    else false
}

fun getHwCodec(format: MediaFormat): MediaCodec? {
    val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
    val codecInfo = getHwCodecInfo(mime) ?: return null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val supported = codecInfo.isFormatSupported(format)
        if (!supported) {
            return null
        }
    }

    return try {
        MediaCodec.createByCodecName(codecInfo.name)
    } catch (e: Exception) {
        Timber.i("Hardware $mime codec can't be created")
        null
    }
}

fun getHwCodec(format: MediaFormat,
               surfaceTexture: SurfaceTexture,
               onPreConfigure: () -> Unit = {}): MediaCodec? {
    // Trial run: the codec is configured with a temporary Surface and stopped again, so the caller
    // gets back a codec it must configure itself. onPreConfigure runs just before the configure
    // call.
    return getHwCodec(format)?.run {
        val surface = Surface(surfaceTexture)
        try {
            onPreConfigure()
            this.configure(format, surface, null, 0)
            this.stop()
            this
        } catch (e: Exception) {
            // A failed configure releases the codec and yields null. The Surface is released
            // either way.
            this.release()
            null
        } finally {
            surface.release()
        }
    }
}

fun getHwCodecInfo(mime: String): MediaCodecInfo? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        return getHwCodecInfo21(mime)
    else
        return getHwCodecInfo16(mime)
}

private fun getHwCodecInfo16(mime: String): MediaCodecInfo? {
    val codecCount = MediaCodecList.getCodecCount()
    for (i in 0 until codecCount) {
        val codecInfo = MediaCodecList.getCodecInfoAt(i)

        if (codecInfo.isEncoder) continue
        // The MIME match ignores case, and the first match in list order wins.
        if (codecInfo.name.contains("google")) continue

        val types = codecInfo.supportedTypes
        types.forEach {
            if (it.equals(mime, true)) {
                return codecInfo
            }
        }
    }

    return null
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun getHwCodecInfo21(mime: String): MediaCodecInfo? {
    val allCodecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
    var codecInfos = allCodecInfos.filter { !it.isEncoder }
    codecInfos = codecInfos.filter { !it.name.contains("google") }

    codecInfos.forEach {
        val types = it.supportedTypes
        val found = types.any { type -> type.equals(mime, true) }
        if (found) {
            return it
        }
    }
    return null
}
