/*
 * Runnable that calls doFrame with the time since its previous run, then reposts itself to the
 * view on every run, so it repeats once per animation frame.
 */
@file:UseExperimental(ExperimentalTime::class)

package dssl.client.widgets

import android.view.View
import android.view.animation.AnimationUtils
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.milliseconds

abstract class AnimationRunnable(private val view: View) : Runnable {

    /**
     * Set at construction, so the first frame's elapsed time includes any wait before the first
     * run.
     */
    private var startTime = AnimationUtils.currentAnimationTimeMillis()

    final override fun run() {
        val currentTime = AnimationUtils.currentAnimationTimeMillis()
        val elapsedTime = (currentTime - startTime).milliseconds
        doFrame(elapsedTime)
        startTime = currentTime
        view.postOnAnimation(this)
    }

    abstract fun doFrame(elapsedTime: Duration)
}
