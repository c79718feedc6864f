/*
 * Gives every Animator.AnimatorListener callback an empty body, so subclasses such as the fade
 * listeners override only the events they need.
 */
package dssl.client.common.listeners

import android.animation.Animator

open class SimpleAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }
}
