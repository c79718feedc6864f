/*
 * Makes the view visible as soon as an animation it listens to starts, so a fade-in can be seen.
 */
package dssl.client.common.listeners

import android.animation.Animator
import android.view.View

class FadeInListener(private val view: View) : SimpleAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }
}
