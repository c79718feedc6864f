/*
 * Fades one arrow view in and out. setVisibility starts a 500 ms fade-in or an 800 ms fade-out
 * only when the view's visibility differs from the request and that fade is not already running.
 * The two animation fields act as "in progress" markers that the listeners clear when an animation
 * ends. hideArrow cancels both fades and hides the view at once.
 */
package dssl.client.video.v2.videoview.ptz

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class PtzArrow(private val arrow: View) {

    /**
     * Non-null only while that fade runs; setVisibility uses it to avoid restarting a fade in
     * progress.
     */
    private var fade_out_arrow: AlphaAnimation? = null
    private var fade_in_arrow: AlphaAnimation? = null

    private val fade_in_listener = object: Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) { showArrow() }

        override fun onAnimationEnd(animation: Animation) { fade_in_arrow = null }

        override fun onAnimationRepeat(animation: Animation) {  }
    }

    private val fade_out_listener = object: Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation){  }

        override fun onAnimationEnd(animation : Animation) {
            arrow.visibility = View.INVISIBLE
            fade_out_arrow = null
        }

        override fun onAnimationRepeat(animation: Animation) {  }
    }

    fun setVisibility(visible: Boolean) {
        // A fade-in starts only from INVISIBLE and makes the view visible before animating; a GONE
        // view is left unchanged.
        if (visible && arrow.visibility == View.INVISIBLE && fade_in_arrow == null) {
            if (arrow.animation != null) {
                arrow.clearAnimation()
            }
            fade_in_arrow = AlphaAnimation(0f, 1f)
            fade_in_arrow!!.duration = 500
            fade_in_arrow!!.setAnimationListener(fade_in_listener)
            arrow.visibility = View.VISIBLE
            arrow.startAnimation(fade_in_arrow)
        }
        // The view stays visible during the fade-out; the listener sets it to INVISIBLE when the
        // animation ends.
        if (!visible && arrow.visibility == View.VISIBLE && fade_out_arrow == null) {
            if (arrow.animation != null) {
                arrow.clearAnimation()
            }
            fade_out_arrow = AlphaAnimation(1f, 0f)
            fade_out_arrow!!.duration = 800
            fade_out_arrow!!.setAnimationListener(fade_out_listener)
            arrow.startAnimation(fade_out_arrow)
        }
    }

    fun showArrow() {
        arrow.visibility = View.VISIBLE
    }

    /**
     * Clears any running animation and both markers, so a later setVisibility(true) can start a
     * fresh fade-in.
     */
    fun hideArrow() {
        if (arrow.animation != null) {
            arrow.clearAnimation()
        }
        fade_out_arrow?.let {
            it.cancel()
            fade_out_arrow = null
        }
        if (fade_in_arrow != null) {
            fade_in_arrow!!.cancel()
            fade_in_arrow = null
        }
        arrow.visibility = View.INVISIBLE
    }

}
