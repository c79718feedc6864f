package dssl.client.extensions

import java.util.Collections

inline fun <K, V> Map<K, V>.toSynchronized(): Map<K, V> = Collections.synchronizedMap(this)

/**
 * Replace the contents of this map with the given [items].
 * @param K - Key type
 * @param V - Value type
 * @param items - Items to replace current contents with
 */
inline fun <K, V> MutableMap<K, V>.replace(items: Map<K, V>) {
    clear()
    // The clear runs first, so afterwards the map holds exactly the entries of items; an empty
    // items leaves this map empty.
    putAll(items)
}

/**
 * Store the value produced by [updateValue] under [key] unless the current value
 * already equals it, and return the value now stored.
 */
inline fun <K, V> MutableMap<K, V>.getOrUpdate(key: K, crossinline updateValue: () -> V): V {
    val currentValue = get(key)
    // Lazy so updateValue runs at most once, and only when its result is needed.
    val answer by lazy { updateValue() }
    // A missing key or a stored null both count as absent, so the new value is always stored then.
    if (currentValue == null || answer != currentValue) {
        put(key, answer)
        return answer
    }
    return currentValue
}
