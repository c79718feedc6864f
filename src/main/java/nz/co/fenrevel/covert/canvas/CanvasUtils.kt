/*
 * Canvas extensions that draw a backdrop rectangle, a backdrop circle or a tinted icon shifted
 * down by canvasY. Each saves state first and restores it, so the translation and clip don't leak.
 */
package nz.co.fenrevel.covert.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable

import nz.co.fenrevel.covert.model.Coordinate
import nz.co.fenrevel.covert.model.ParentMetrics

fun Canvas.drawBackdropRectangle(parentMetrics: ParentMetrics, canvasY: Float, paint: Paint) {
    // The first two ParentMetrics components are taken as width and height.
    val (width, height) = parentMetrics // convenience assignment
    this.save()
    this.translate(0f, canvasY)
    // The clip keeps drawing inside the parent's width by height area below canvasY.
    this.clipRect(0f, 0f, width, height)
    this.drawRect(0f, 0f, width, height, paint)
    this.restore()
}

fun Canvas.drawBackdropCircle(parentMetrics: ParentMetrics, canvasY: Float, paint: Paint, centerCoordinate: Coordinate, radius: Float) {
    val (width, height) = parentMetrics // convenience assignment
    val (cx, cy) = centerCoordinate // convenience assignment

    this.save()
    this.translate(0f, canvasY)
    this.clipRect(0f, 0f, width, height)
    this.drawCircle(cx, cy, radius, paint)
    this.restore()
}

fun Canvas.drawDrawable(canvasY: Float, centerCoordinate: Coordinate, drawable: Drawable, colorInt: Int, iconSizePx: Int) {
    val (cx, cy) = centerCoordinate // convenience assignment
    // The bounds form a square of iconSizePx centred on the coordinate: centre (50, 50) and size
    // 20 give 40,40 to 60,60, truncated to ints.
    val half = iconSizePx * 0.5

    val left = (cx - half)
    val top = (cy - half)
    val right = (left + iconSizePx)
    val bottom = (top + iconSizePx)

    val bounds = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    drawable.bounds = bounds

    this.save()
    this.translate(0f, canvasY)
    // SRC_IN paints the icon's shape in colorInt, and the filter stays on the drawable after
    // return.
    drawable.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
    drawable.draw(this)
    this.restore()
}
