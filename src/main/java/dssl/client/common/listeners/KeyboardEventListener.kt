/*
 * Watches a view's global layout passes to notice the soft keyboard opening or closing and reports
 * each change to a callback. The layout listener is added on the lifecycle owner's ON_RESUME and
 * removed on ON_PAUSE, so changes are only seen while the owner is resumed. Each layout pass
 * compares isKeyboardOpen with the last seen state and dispatches only when it differs. The
 * callback can refuse delivery through shouldRegisterKeyboardEvent.
 */
package dssl.client.common.listeners

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import dssl.client.extensions.isKeyboardOpen

class KeyboardEventListener(
    private val callback: KeyboardCallback,
    private val resizableView: View
) : LifecycleObserver {

    private val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Seeded at construction, so a keyboard already open then is never reported. It is updated
        // even when the callback refuses the event. It is not updated while paused, so a change
        // made during a pause is reported on the first layout pass after resume.
        private var lastState = resizableView.isKeyboardOpen()

        override fun onGlobalLayout() {
            val isOpen = resizableView.isKeyboardOpen()

            if (isOpen != lastState) {
                dispatchKeyboardEvent(isOpen)
                lastState = isOpen
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifecycleResume() = registerKeyboardListener()

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() = unregisterKeyboardListener()

    private fun registerKeyboardListener() {
        resizableView.getViewTreeObserver().addOnGlobalLayoutListener(listener)
    }

    private fun unregisterKeyboardListener() {
        resizableView.getViewTreeObserver().removeOnGlobalLayoutListener(listener)
    }

    private fun dispatchKeyboardEvent(isOpen: Boolean) {
        if (callback.shouldRegisterKeyboardEvent()) {
            callback.keyboardStateChanged(isOpen)
        }
    }

    interface KeyboardCallback {
        fun shouldRegisterKeyboardEvent(): Boolean
        fun keyboardStateChanged(isOpen: Boolean)
    }
}
