/*
 * An RxJava predicate that inverts its input, so a filter using it lets only false values through.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.Predicate

object SubscribeToButtonUpdatesPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean = !it
}
