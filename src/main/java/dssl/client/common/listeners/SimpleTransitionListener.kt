/*
 * Gives all five androidx Transition.TransitionListener callbacks empty bodies, so a subclass
 * overrides only the ones it uses.
 */
package dssl.client.common.listeners

import androidx.transition.Transition

open class SimpleTransitionListener : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {

    }

    override fun onTransitionResume(transition: Transition) {

    }

    override fun onTransitionPause(transition: Transition) {

    }

    override fun onTransitionCancel(transition: Transition) {

    }

    override fun onTransitionStart(transition: Transition) {

    }
}
