/*
 * A preference whose icon slot is a GifImageView, so the icon can be a still image or an animated
 * gif.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class GifIconPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0, defStyleRes: Int = 0): IndicationPreference(context,
    attrs, defStyleAttr, defStyleRes) {

    init {
        disableTint()
    }

    private var gifImage: GifImageView? = null

    override fun onBindView(view: View) {
        super.onBindView(view)

        gifImage = view.findViewById(android.R.id.icon)
    }

    override fun setIcon(iconResId: Int) {
        // Setting a still icon stops any animation that is running on the bound view.
        super.setIcon(iconResId)
        gifImage?.run {
            if (isAnimating)
                stopAnimation()
        }
    }

    fun setGif(iconId: Int) {
        // This calls the base setIcon directly, skipping the override that stops animation. Before
        // binding, only this still icon is set.
        super.setIcon(iconId)
        gifImage?.setGif(iconId)
    }
}
