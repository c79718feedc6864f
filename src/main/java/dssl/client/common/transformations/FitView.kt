/*
 * A Glide bitmap transformation that stretches a bitmap to exactly the requested output size,
 * ignoring its aspect ratio. The input is returned unchanged when its size already matches.
 * Equality, hash code and disk cache key all come from one constant name, so every instance counts
 * as the same transformation for caching.
 */
package dssl.client.common.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlinx.serialization.toUtf8Bytes

class FitView : BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap =
        if (toTransform.width == outWidth && toTransform.height == outHeight)
            toTransform
        else
            Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(BYTES)
    }

    override fun equals(other: Any?): Boolean = other is FitView

    override fun hashCode(): Int = NAME.hashCode()

    companion object {
        private const val NAME = "glide.trassir.transformations.FitView"
        private val BYTES = NAME.toUtf8Bytes()
    }
}
