package dssl.client.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import java.util.BitSet

/**
 * Combines multiple LiveDatas. The transform block is first invoked once every LiveData has emitted
 * at least once, and after that whenever any of them changes.
 *
 * The transform block takes a list of the current values of all LiveDatas; a value can be null.
 */
fun <T, R> combineLatest(
    vararg sources: LiveData<out T>,
    transform: (List<T?>) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()
    // Once every source has emitted, the bitset is no longer checked.
    var haveAllSourcesChanged = false
    // Bit index is set when source index first emits.
    val emitted = BitSet(sources.size)

    sources.forEachIndexed { index, it ->
        val invokeTransform = {
            mediator.value = transform(sources.map { it.value })
        }

        mediator.addSource(it) { _ ->
            if (!haveAllSourcesChanged) {
                emitted.set(index)
                // For example, with 3 sources the transform stays silent until all 3 bits are set.
                if (emitted.cardinality() != sources.size)
                    return@addSource
                haveAllSourcesChanged = true
            }
            invokeTransform()
        }
    }
    return mediator
}

inline fun <reified T1, reified T2, R> combineLatest(
    source1: LiveData<T1>,
    source2: LiveData<T2>,
    noinline transform: (T1, T2) -> R
): LiveData<R> =
    combineLatest(source1, source2) { values ->
        values.requireSize(2)
        // The casts are unchecked; null values reach the transform as they are.
        transform(values[0] as T1, values[1] as T2)
    }

inline fun <reified T1, reified T2, reified T3, R> combineLatest(
    source1: LiveData<T1>,
    source2: LiveData<T2>,
    source3: LiveData<T3>,
    noinline transform: (T1, T2, T3) -> R
): LiveData<R> =
    combineLatest(source1, source2, source3) { values ->
        values.requireSize(3)
        transform(values[0] as T1, values[1] as T2, values[2] as T3)
    }

inline fun <reified T1, reified T2, reified T3, reified T4, R> combineLatest(
    source1: LiveData<T1>,
    source2: LiveData<T2>,
    source3: LiveData<T3>,
    source4: LiveData<T4>,
    noinline transform: (T1, T2, T3, T4) -> R
): LiveData<R> =
    combineLatest(source1, source2, source3, source4) { values ->
        values.requireSize(4)
        transform(values[0] as T1, values[1] as T2, values[2] as T3, values[3] as T4)
    }

/**
 * Throws IllegalArgumentException when the size differs.
 */
fun List<*>.requireSize(size: Int) {
    if (this.size != size) throw IllegalArgumentException(
        "List of size $size expected but got ${this.size}"
    )
}

/**
 * Wraps the current LiveData into a MediatorLiveData that starts with an initial value.
 */
fun <T> LiveData<T>.startWith(initialValue: T): LiveData<T> {
    val source = this
    return MediatorLiveData<T>().also {
        // The initial value is set before the source is added, so a value the source already holds
        // replaces it.
        it.value = initialValue
        it.addSource(source) { next -> it.value = next }
    }
}

/**
 * Upcasting hides the setters from callers; the object itself is not copied.
 */
fun <T> MutableLiveData<T>.asLiveData(): LiveData<T> = this

/**
 * Passes every value on unchanged, calling action with it first.
 */
fun <T> LiveData<T>.doOnChanged(action: (T) -> Unit): LiveData<T> {
    val source = this
    return MediatorLiveData<T>().also {
        it.addSource(source) { next ->
            action(next)
            it.value = next
        }
    }
}
