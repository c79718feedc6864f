/*
 * Returns the first element that is an R, else null.
 */
package dssl.client.extensions

inline fun <reified R> Iterable<*>.findIsInstance(): R? {
    for (element in this) if (element is R) return element
    return null
}
