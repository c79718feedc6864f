package dssl.client.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Parcel
import android.os.Parcelable
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatButton
import dssl.client.R
import kotlin.math.pow

class ArrowButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.arrowButtonStyleDown
) : AppCompatButton(context, attrs, defStyleAttr) {

    /** The currently chosen number to display on the button. */
    var number: Int = 0
        set(value) {
            // Skips redundant text updates when the same number is assigned again.
            if (field == value) {
                return
            }
            field = value
            updateText()
        }

    private var maxNumber: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateText()
        }

    init {
        context.obtainStyledAttributes(attrs, R.styleable.ArrowButton, 0, 0).apply {
            if (hasValue(R.styleable.ArrowButton_arrowTint)) {
                setArrowTintList(getColorStateList(R.styleable.ArrowButton_arrowTint))
            }

            if (hasValue(R.styleable.ArrowButton_rippleColor)) {
                setRippleColor(getColorStateList(R.styleable.ArrowButton_rippleColor))
            }

            // The value from the XML attribute is applied after the tints, defaulting to the
            // current value of 0.
            number = getInt(R.styleable.ArrowButton_number, number)
            recycle()
        }

        // Clip to the background's outline so that the ripple animation follows the shape of the background drawable.
        outlineProvider = OUTLINE_PROVIDER
        // Clipping relies on OUTLINE_PROVIDER, which reads the background's outline; the
        // background must therefore be non-null.
        clipToOutline = true

        // The field initializer reset maxNumber after the base constructor set the filters, so the
        // current filters are applied again to restore the limit from the length filter.
        setFilters(filters)
        updateText()
    }

    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState()).apply {
          // Only the number is saved; the tint and ripple settings come back from the style
          // attributes.
          number = this@ArrowButton.number
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A state not produced by this class is passed to the base class unchanged.
        val savedState = state as? SavedState
        if (savedState == null) {
            // let the base class choke on it
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(savedState.superState)
        number = savedState.number
    }

    override fun setFilters(filters: Array<out InputFilter>) {
        // A caller-supplied length filter is kept and also sets the displayed limit.
        val existingLengthFilter = filters.find { it is InputFilter.LengthFilter }
        val newFilters = if (existingLengthFilter != null) {
            filters
        } else {
            // We always need a limit on the length we type so that the max number is not exceeded.
            // If the client tries to limit the number of characters itself, that's fine, but we always
            // want a length limit to be set.
            arrayOf(*filters, InputFilter.LengthFilter(DEFAULT_MAX_LENGTH))
        }

        super.setFilters(newFilters)
        // maxNumber follows the effective length filter, so the shown limit matches what can be
        // typed.
        updateMaxNumber(
            (existingLengthFilter as? InputFilter.LengthFilter)?.max ?: DEFAULT_MAX_LENGTH
        )
    }

    fun setArrowTintList(arrowTint: ColorStateList?) {
        // Throws if the background is not a LayerDrawable; the arrow layer must exist in it.
        findBackgroundByLayerId<Drawable>(R.id.arrow).setTintList(arrowTint)
    }

    fun setRippleColor(rippleColor: ColorStateList?) {
        findBackgroundByLayerId<RippleDrawable>(R.id.background).setColor(rippleColor)
    }

    private fun updateText() {
        // Numbers equal to maxNumber are still shown in full.
        text = if (number <= maxNumber) {
            number.toString()
        } else {
            // We don't want to display a cut number, so we display instead a message.
            context.getString(R.string.arrow_button_exceed_max_number_suffix, maxNumber)
        }
    }

    // Largest number that fits in maxLength - 1 digits.
    private fun updateMaxNumber(maxLength: Int) {
        // Example: the default length 3 gives 10^2 - 1 = 99, one character being left for the
        // suffix.
        maxNumber = 10.0.pow(maxLength - 1).toInt() - 1
    }

    private inline fun <reified T : Drawable> findBackgroundByLayerId(id: Int): T {
        val layerDrawable = background as? LayerDrawable
            ?: error("Background is not a LayerDrawable.")
        // The cast is unchecked, so a layer of the wrong type fails only when a method is called
        // on it.
        return layerDrawable.findDrawableByLayerId(id) as T
    }

    private class SavedState : BaseSavedState {
        var number: Int = 0

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            number = source.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(number)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel) = SavedState(source)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }

    companion object {
        private const val DEFAULT_MAX_LENGTH = 3

        private val OUTLINE_PROVIDER = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val background = view.background
                background.getOutline(outline)
                // Forces full opacity so the outline is still used for clipping when the
                // background is translucent.
                outline.alpha = 1f
            }
        }
    }
}
