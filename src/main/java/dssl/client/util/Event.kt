/*
 * Wraps a value so that it is handed out once: getContentIfNotHandled returns it on the first call
 * and null afterwards, while peekContent always returns it. observeEvent subscribes a LiveData
 * observer that forwards only unhandled content.
 */
package dssl.client.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class Event<out T : Any>(private val content: T) {
    var isHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (isHandled) {
            null
        } else {
            isHandled = true
            content
        }
    }

    fun peekContent(): T = content
}

/**
 * Returns the registered observer so the caller can remove it later.
 */
fun <T : Any> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onEventChangedWithUnhandledContent: (T) -> Unit): Observer<Event<T>> =
        Observer<Event<T>> {
            it.getContentIfNotHandled()?.let(onEventChangedWithUnhandledContent)
        }.also { observe(owner, it) }
