/*
 * A preference with a custom layout that can neutralize the tint on its icon, either through the
 * iconTintDisabled XML attribute or later through disableTint. onBindView keeps the bound icon
 * view, so a later disableTint call also reaches the view already on screen.
 */
package dssl.client.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat

import dssl.client.R

open class IconPreference(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : CustomPreference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        layoutResource = R.layout.preference_custom
    }

    private var iconImage: ImageView? = null
    /**
     * Declared before the second init block, so this false default is set first and then replaced
     * by the attribute value, because Kotlin runs initializers in source order.
     */
    private var isTintDisabled = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context) : this(context, null, 0, 0)

    init {
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.IconPreference,
            defStyleAttr,
            defStyleRes
        )
        isTintDisabled = array.getBoolean(R.styleable.IconPreference_iconTintDisabled, false)
        array.recycle()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        val imageView = view.findViewById<ImageView>(android.R.id.icon)
        if (isTintDisabled) {
            // DST mode keeps the drawn image and ignores the tint color, which in effect switches
            // tinting off.
            ImageViewCompat.setImageTintMode(imageView, PorterDuff.Mode.DST)
        }
        iconImage = imageView
    }

    override fun setIcon(icon: Int) {
        super.setIcon(icon)
        willBeInvalidate()
    }

    fun disableTint() {
        isTintDisabled = true
        // Before the first bind iconImage is null, so only the flag is set and onBindView applies
        // the mode later.
        iconImage?.let { ImageViewCompat.setImageTintMode(it, PorterDuff.Mode.DST) }
    }
}
