/*
 * Pairs a string resource ID with a drawable resource ID.
 */
package dssl.client.extensions

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class ImageTextTuple(
    @StringRes val stringRes: Int,
    @DrawableRes val drawableRes: Int
)
