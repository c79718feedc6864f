/*
 * Fades a button to full opacity when the visibility flag is true, or to transparent when it is
 * false. Fading in uses FadeInListener; fading out uses FadeOutListener with GONE.
 */
package dssl.client.video.v2.videoview

import android.view.View

import dssl.client.common.listeners.FadeInListener
import dssl.client.common.listeners.FadeOutListener

private class ButtonVisibilityAction(
    private val button: View,
    private val visibility: Boolean
) : () -> Unit {

    /**
     * Both branches yield the same ViewPropertyAnimator, so ButtonAnimatorConfig sets its 300 ms
     * duration once before start.
     */
    override fun invoke() {
        (if (visibility) {
            button.animate().apply {
                alpha(1f)
                setListener(
                    FadeInListener(
                        button
                    )
                )
            }
        } else {
            button.animate().apply {
                alpha(0f)
                setListener(
                    FadeOutListener(
                        button,
                        View.GONE
                    )
                )
            }
        }).also { ButtonAnimatorConfig(it) }.start()
    }

}
