/*
 * Shows a Material BadgeDrawable as the image of an image view, so the badge sizes and lays out
 * like an ordinary view. Style attributes set colors, character limit and number in init, and the
 * properties then pass changes straight to the drawable. On each layout the view sets a flag and
 * asks the drawable to recompute its coordinates, and the next getDrawingRect call returns a rect
 * built from the badge's own size.
 */
package dssl.client.widgets

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.getColorOrThrow
import androidx.core.content.res.getIntOrThrow
import com.google.android.material.badge.BadgeDrawable
import dssl.client.R

class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.badgeViewStyle,
    defStyleRes: Int = R.style.Widget_Trassir_BadgeView
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var isUpdatingBadgeCoordinates = false
    /**
     * Created before init runs, when the flag is still false, so this first coordinate update sees
     * the view's real drawing rect. The horizontal offset is the negated text edge offset
     * dimension.
     */
    private val badgeDrawable = BadgeDrawable.create(context).apply {
        updateBadgeCoordinates(this@BadgeView, null)
        horizontalOffset = -resources.getDimensionPixelSize(R.dimen.mtrl_badge_text_horizontal_edge_offset)
        verticalOffset = 0
    }

    var badgeBackgroundColor: Int
        get() = badgeDrawable.backgroundColor
        set(value) { badgeDrawable.backgroundColor = value }

    var badgeTextColor: Int
        get() = badgeDrawable.badgeTextColor
        set(value) { badgeDrawable.badgeTextColor = value }

    var maxCharacterCount: Int
        get() = badgeDrawable.maxCharacterCount
        set(value) {
            // A new character limit or number can change the badge text and its size, so layout is
            // requested; colors do not change size.
            badgeDrawable.maxCharacterCount = value
            requestLayout()
        }

    var number: Int
        get() = badgeDrawable.number
        set(value) {
            badgeDrawable.number = value
            requestLayout()
        }

    init {
        // getColorOrThrow and getIntOrThrow throw if the style leaves those attributes unset; only
        // number has a default, 0.
        context.obtainStyledAttributes(attrs, R.styleable.BadgeView, defStyleAttr, defStyleRes).run {
            badgeBackgroundColor = getColorOrThrow(R.styleable.BadgeView_badgeBackgroundColor)
            badgeTextColor = getColorOrThrow(R.styleable.BadgeView_badgeTextColor)
            maxCharacterCount = getIntOrThrow(R.styleable.BadgeView_maxCharacterCount)
            number = getInt(R.styleable.BadgeView_number, 0)

            recycle()
        }

        setImageDrawable(badgeDrawable)
        adjustViewBounds = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        isUpdatingBadgeCoordinates = true
        badgeDrawable.updateBadgeCoordinates(this, null)
    }

    // While the badge updates its coordinates it reads this view's drawing rect;
    // answer with a rect that keeps the badge inside the view.
    override fun getDrawingRect(outRect: Rect) {
        if (isUpdatingBadgeCoordinates) {
            // Cleared on the first read, so only the call made during onLayout's update gets this
            // rect. For a badge 30 wide and 16 high it is left 30, top 8, right 0, bottom 8.
            isUpdatingBadgeCoordinates = false

            outRect.set(
                badgeDrawable.intrinsicWidth,
                badgeDrawable.intrinsicHeight / 2,
                0,
                badgeDrawable.intrinsicHeight / 2
            )
        } else {
            super.getDrawingRect(outRect)
        }
    }

    override fun invalidateDrawable(dr: Drawable) {
        super.invalidateDrawable(dr)
        // Only the image drawable, which init sets to the badge, leads to reassigning isSelected;
        // other drawables get only the super call.
        if (dr == drawable)
            isSelected = isSelected
    }
}
