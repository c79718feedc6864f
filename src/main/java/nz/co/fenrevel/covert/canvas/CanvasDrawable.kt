/*
 * Defines a canvas-drawn item given parent metrics, pivot and proportion, with an optional
 * invalidate callback and reset.
 */
package nz.co.fenrevel.covert.canvas

import android.graphics.Canvas
import android.graphics.PointF

import nz.co.fenrevel.covert.model.ParentMetrics

interface CanvasDrawable {
    var invalidateCallback: (() -> Unit)?
    fun onDraw(canvas: Canvas, parentMetrics: ParentMetrics, pivot: PointF, proportion: Float)
    fun reset(): Unit
}
