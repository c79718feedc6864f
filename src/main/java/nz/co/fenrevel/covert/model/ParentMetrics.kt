package nz.co.fenrevel.covert.model

/**
 * Size of the area a canvas drawable is drawn into, in pixels.
 */
data class ParentMetrics(val width: Float, val height: Float)
