/*
 * Looks up theme attributes against the context's theme, returning null when an attribute is
 * unresolved or failing with IllegalArgumentException that names the caller and attribute.
 */
package dssl.client.extensions

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes

fun View.resolveAttributeOrThrow(@AttrRes attributeResId: Int): TypedValue {
    // The view's class name goes into the error message.
    return context.resolveAttributeOrThrow(attributeResId, javaClass.canonicalName)
}

fun Context.resolveAttributeOrThrow(@AttrRes attributeResId: Int, errorMessageComponent: String?): TypedValue {
    return requireNotNull(resolveAttribute(attributeResId)) {
        "$errorMessageComponent requires a value for the " +
                "${resources.getResourceName(attributeResId)} attribute to be set in your app theme."
    }
}

fun Context.resolveAttribute(@AttrRes attributeResId: Int): TypedValue? {
    val value = TypedValue()
    // Passing true follows references, so value holds the final resolved data.
    return if (!theme.resolveAttribute(attributeResId, value, true)) {
        null
    } else value
}
