// Stand-in for aackt's LiveData extensions (com.github.tmurakami.aackt), which no registry serves
// here. filterNotNull passes on the values that are not null; subscribeChanges tells the observer
// only of changes: not of the value held when it subscribes, nor of a value equal to the last one.
package com.github.tmurakami.aackt.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

fun <T : Any> LiveData<out T?>.filterNotNull(): LiveData<T> {
    val result = MediatorLiveData<T>()
    result.addSource(this) { value -> if (value != null) result.value = value }
    return result
}

fun <T> LiveData<T>.subscribeChanges(owner: LifecycleOwner, observer: Observer<in T>) {
    // observeForever hands over the value held, if any, at once; the probe learns it that way.
    var hasLast = false
    var last: T? = null
    val probe = Observer<T> { value ->
        hasLast = true
        last = value
    }
    observeForever(probe)
    removeObserver(probe)
    observe(owner, Observer { value ->
        if (hasLast && last == value) return@Observer
        hasLast = true
        last = value
        observer.onChanged(value)
    })
}

fun <T> LiveData<T>.subscribeChanges(owner: LifecycleOwner, observer: (T) -> Unit) {
    subscribeChanges(owner, Observer<T> { observer(it) })
}
