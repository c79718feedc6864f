/*
 * Kotlin extensions on View that start or cancel property animations, fade the view in or out with
 * listeners, run work on the main thread, find the hosting Activity, and read keyboard state and
 * screen or window position. Each function acts only on its receiver, and the keyboard check uses
 * the shared ratio constant.
 */
@file:JvmName("ViewUtils")

package dssl.client.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewPropertyAnimator

import dssl.client.common.listeners.FadeInListener
import dssl.client.common.listeners.FadeOutListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * With a 2000 px root, the visible frame must be more than 300 px shorter than the root for the
 * keyboard to count as open.
 */
const val KEYBOARD_OPEN_RATIO = 0.15

fun View.startAnimation(animation: ViewPropertyAnimator.() -> Unit) {
    animate().apply {
        animation()
        start()
    }
}

fun View.cancelAnimation() {
    animate().cancel()
}

fun View.startFadeInAnimation(animatorConfig: ViewPropertyAnimator.() -> Unit = {}) {
    animate().apply {
        alpha(1.0f)
        setListener(FadeInListener(this@startFadeInAnimation))
        // Runs after the alpha and listener are set, so the caller's block can override either of
        // them.
        this.animatorConfig()
        start()
    }
}

fun View.startFadeOutAnimation(visibility: Int = View.INVISIBLE, animatorConfig: ViewPropertyAnimator.() -> Unit = {}) {
    animate().apply {
        alpha(0.0f)
        setListener(FadeOutListener(this@startFadeOutAnimation, visibility))
        this.animatorConfig()
        start()
    }
}

fun View.runOnUiThread(behavior: RunBehavior = RunBehavior.ASYNC, action: () -> Unit) {
    // Only a non-ASYNC call made on the main thread runs inline, and ASYNC always posts, so the
    // blocking SYNC branch is reached only off the main thread.
    if (Looper.myLooper() == Looper.getMainLooper() && behavior != RunBehavior.ASYNC) {
        action()
    } else if (behavior == RunBehavior.SYNC) {
        // Blocks the calling thread until the action has run on the main thread
        runBlocking(Dispatchers.Main) { action() }
    } else {
        post { action() }
    }
}

val View.activity: Activity?
    get() {
        var context = this.context
        // Unwraps baseContext until an Activity is found, and returns null once a context is not a
        // wrapper.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

fun View.isKeyboardOpen(): Boolean {
    val rectangle = Rect()
    this.getWindowVisibleDisplayFrame(rectangle)
    return rootView.height - rectangle.height() > rootView.height * KEYBOARD_OPEN_RATIO
}

fun View.isKeyboardClosed() = !isKeyboardOpen()

fun View.getLocationOnScreen(): Point {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Point(location[0], location[1])
}

fun View.getLocationInWindow(): Point {
    val location = IntArray(2)
    getLocationInWindow(location)
    return Point(location[0], location[1])
}
