/*
 * Applies the shared 300 ms appearance duration to any ViewPropertyAnimator it is given.
 */
package dssl.client.video.v2.videoview

import android.view.ViewPropertyAnimator

internal object ButtonAnimatorConfig : (ViewPropertyAnimator) -> Unit {
    override fun invoke(p1: ViewPropertyAnimator) {
        p1.duration = DEFAULT_APPEARANCE_ANIMATION_TIME
    }
}
