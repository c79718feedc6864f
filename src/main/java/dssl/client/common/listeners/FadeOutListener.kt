/*
 * Sets the view to the given visibility (INVISIBLE unless another is passed) once the animation
 * ends, after the fade-out has played.
 */
package dssl.client.common.listeners

import android.animation.Animator
import android.view.View

class FadeOutListener @JvmOverloads constructor(private val view: View, private val visibility: Int = View.INVISIBLE) : SimpleAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = visibility
    }
}
