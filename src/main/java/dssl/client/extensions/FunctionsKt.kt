/*
 * Turns a two-argument function into nested one-argument ones: f.curried()(a)(b) equals f(a, b).
 */
package dssl.client.extensions

fun <P1, P2, R> ((P1, P2) -> R).curried(): ((P1) -> (P2) -> R) {
    return { p1: P1 -> { p2: P2 -> this(p1, p2) } }
}
