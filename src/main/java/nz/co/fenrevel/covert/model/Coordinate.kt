package nz.co.fenrevel.covert.model

/**
 * A point on the canvas, in pixels.
 */
data class Coordinate(val x: Float, val y: Float)
