package dssl.client.widgets.timeline

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Base view for the timeline widget providing the paints used
 * to draw activity levels and sound
 */
open class TimelineBase(
        context: Context, attrs: AttributeSet, defStyle: Int) : View(context, attrs, defStyle) {

    companion object {
        private const val ALPHA_VALUE_MAX = 255
        private const val ALPHA_VALUE_HALF = 128
        /**
         * Allocated size for array of Paint objects - that is,
         * for each distinct activity level value different paint will
         * be used.
         */
        private const val ACTIVITY_LEVEL_SIZE = 16
    }

    /**
     * These colors are copied into paints by initActivityLevelColors(), so changing them later has
     * no effect until it runs again. Fields, since the Java subclasses assign them directly.
     */
    @JvmField protected var timelineColor = 0
    @JvmField protected var soundTimelineColor = 0
    @JvmField protected var unknownTimelineColor = 0

    private lateinit var activityLevelColors: Array<Paint>
    private lateinit var soundColor: Paint

    /**
     * level must be 0 until 15, the size of the paint array, and initActivityLevelColors() must
     * already have run. Sound only replaces the level 0 paint.
     */
    protected fun getActivityLevelColor(level: Int, hasSound: Boolean): Paint {
        return if (hasSound && level == 0) {
            soundColor
        } else {
            activityLevelColors[level]
        }
    }

    protected fun makePaintFromColor(color: Int): Paint {
        return makePaintForColorWithAlpha(color, ALPHA_VALUE_MAX)
    }

    /**
     * Builds the paints for all activity levels and for sound
     * from the configured timeline colors
     */
    protected fun initActivityLevelColors() {
        //setup array of paints to be used for all activity levels in timeline
        activityLevelColors = Array<Paint>(ACTIVITY_LEVEL_SIZE, {
            val paint: Paint
            if (it == 0) {
                //level 0 uses the unknown color at half alpha
                paint = makePaintForColorWithAlpha(unknownTimelineColor, ALPHA_VALUE_HALF)
            } else {
                //alpha grows towards ALPHA_VALUE_MAX as the level rises (less transparent)
                val paintAlpha = 135f * Math.exp((-it / 5f).toDouble()).toFloat()
                // Level 1 gives 135·e^-0.2 ≈ 110.5, so alpha is 144. Level 15 gives ≈ 6.7, so
                // alpha is 248. Levels 1 to 15 span alpha 144 to 248.
                paint = makePaintForColorWithAlpha(timelineColor, (ALPHA_VALUE_MAX - paintAlpha).toInt())
            }
            paint
        })

        // Sound is drawn fully opaque, unlike the level paints.
        soundColor = makePaintFromColor(soundTimelineColor)
    }

    private fun makePaintForColorWithAlpha(color: Int, alpha: Int): Paint {
        val paint = Paint()
        paint.color = color
        paint.alpha = alpha
        paint.style = Paint.Style.FILL
        return paint
    }
}
