/*
 * An ImageView that rebuilds its image matrix each time its frame is set, so the drawable covers
 * the padded area.
 */
package dssl.client.widgets

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class ExtendedScaleImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // This runs before super.setFrame and uses the measured size, not the new frame bounds.
        computeDrawableMatrix()
        return super.setFrame(l, t, r, b)
    }

    private fun computeDrawableMatrix(): Unit? {
        return drawable?.let<android.graphics.drawable.Drawable, Unit> { drawable ->
            val matrix = imageMatrix
            val originalHeight = measuredHeight - (paddingTop + paddingBottom)
            val originalWidth = measuredWidth - (paddingLeft + paddingRight)
            val height = originalHeight.toFloat()
            val width = originalWidth.toFloat()

            val imageHeight = drawable.intrinsicHeight.toFloat()
            val imageWidth = drawable.intrinsicWidth.toFloat()
            // Takes the larger of the two fit ratios so the image covers the area. For example, a
            // 100x100 image in a 200x100 view gets a scale of 2.
            val scale = if (imageWidth * height > imageHeight * width) height / imageHeight else width / imageWidth

            // Only a strip of the drawable, height/scale tall (50 in that example), is stretched
            // over the whole view, and the rest is cropped.
            matrix.setRectToRect(RectF(0F, 0.5F, imageWidth, height / scale), RectF(0F, 0F, width, height), Matrix.ScaleToFit.FILL)
            imageMatrix = matrix
        }
    }
}
