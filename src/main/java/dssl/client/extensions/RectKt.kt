package dssl.client.extensions

import android.graphics.Rect

/**
 * Create a [Rect] with all four sides set to the same value
 * @param side Value to use for all four sides
 * @return Resulting [Rect]
 */
fun Rect(side: Int) = Rect(side, side, side, side)

/**
 * Create a [Rect] with from named sides
 * @param left Left side
 * @param top Top side
 * @param right Right side
 * @param bottom Bottom side
 * @return Resulting [Rect]
 */
fun Rect(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) =
    Rect(left, top, right, bottom)

/**
 * Create a [Rect] based on an existing [Rect], replacing some sides with new values
 * @param left New value for left side
 * @param top New value for top side
 * @param right New value for right side
 * @param bottom New value for bottom side
 * @return Resulting [Rect]
 */
fun Rect.copy(
    left: Int = this.left,
    top: Int = this.top,
    right: Int = this.right,
    bottom: Int = this.bottom
) =
    Rect(left, top, right, bottom)
