/*
 * An image view whose first setAlpha value becomes a fixed base, and every later alpha is
 * multiplied by that base.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class StableAlphaImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ImageView(context, attrs, defStyleAttr, defStyleRes) {

    private var initialAlpha: Float? = null

    override fun setAlpha(alpha: Float) {
        // Example: a first call with 0.5 applies 0.5 and stores it, and a later call with 0.4
        // applies 0.2.
        super.setAlpha(alpha * (initialAlpha ?: 1F))
        if (initialAlpha == null) {
            initialAlpha = alpha
        }
    }
}
