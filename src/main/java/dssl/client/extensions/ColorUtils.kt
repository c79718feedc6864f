/*
 * Reads color ints from theme attributes: the overloads without a default throw when the attribute
 * is unresolved, and those with defaultValue fall back to it.
 */
@file:JvmName("ColorUtils")

package dssl.client.extensions

import android.content.Context
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

@ColorInt
fun View.getColor(@AttrRes colorAttributeResId: Int): Int {
    // data holds the resolved int, which is taken as a color without checking the value's type.
    return resolveAttributeOrThrow(colorAttributeResId).data
}

@ColorInt
fun Context.getColor(@AttrRes colorAttributeResId: Int, errorMessageComponent: String?): Int {
    return resolveAttributeOrThrow(colorAttributeResId, errorMessageComponent).data
}

@ColorInt
fun View.getColor(@AttrRes colorAttributeResId: Int, @ColorInt defaultValue: Int): Int {
    return context.getColor(colorAttributeResId, defaultValue)
}

@ColorInt
fun Context.getColor(@AttrRes colorAttributeResId: Int, @ColorInt defaultValue: Int): Int {
    return resolveAttribute(colorAttributeResId)?.data ?: defaultValue
}
