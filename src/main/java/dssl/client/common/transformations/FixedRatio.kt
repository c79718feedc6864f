/*
 * A Glide bitmap transformation that scales a bitmap to a fixed width-to-height ratio based on the
 * requested output size. The ratio is part of equality, the hash code and the disk cache key, so
 * results with different ratios are cached separately.
 */
package dssl.client.common.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.security.MessageDigest
import kotlinx.io.ByteBuffer
import kotlinx.serialization.toUtf8Bytes

class FixedRatio(val ratio: Float) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        var newWidth = outWidth.toFloat()
        var newHeight = outHeight.toFloat()
        // Keeps one requested side and enlarges the other. For 200x100 with ratio 1.5, 2 > 1.5, so
        // the height becomes 133.3. For 100x200, the width becomes 300.
        if (newWidth / newHeight > ratio) {
            newHeight = newWidth / ratio
        } else {
            newWidth = newHeight * ratio
        }

        // Sizes are truncated to Int, so 133.3 becomes 133. The input is reused only when it
        // already has exactly those sizes.
        return if (newWidth.toInt() == toTransform.width && newHeight.toInt() == toTransform.height)
            toTransform
        else
            Bitmap.createScaledBitmap(toTransform, newWidth.toInt(), newHeight.toInt(), true)
    }


    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(BYTES)
        // Appends the ratio's four bytes so that each ratio gets its own cache key.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(ratio).array())
    }

    override fun equals(other: Any?): Boolean = (other as? FixedRatio)?.ratio == ratio

    override fun hashCode(): Int = Util.hashCode(NAME.hashCode(), Util.hashCode(ratio))

    companion object {
        private const val NAME = "glide.trassir.transformations.Ratio"
        private val BYTES = NAME.toUtf8Bytes()
    }
}
