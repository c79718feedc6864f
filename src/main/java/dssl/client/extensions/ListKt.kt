/*
 * Index lookups that fall back to a default, used to turn short lists into pairs.
 */
package dssl.client.extensions

import java.util.Collections

fun <T> List<T>.getOrDefault(
    index: Int,
    default: T
): T = when {
    index < 0 -> default
    lastIndex >= index -> get(index)
    else -> default
}

fun <T> List<T>.toPairWithDefault(default: T): Pair<T, T> {
    // [5] with default 0 gives (5, 0); an empty list gives (0, 0); three items throw
    // IllegalStateException.
    check(size <= 2) { "List length is greater than 2" }
    return getOrDefault(0, default) to getOrDefault(1, default)
}

fun <T> List<T>.toSynchronized(): List<T> =
    Collections.synchronizedList(this)
