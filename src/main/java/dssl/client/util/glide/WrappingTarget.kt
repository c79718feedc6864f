/*
 * Delegates every Target call to the wrapped target, so subclasses override only what they need.
 */
package dssl.client.util.glide

import com.bumptech.glide.request.target.Target

open class WrappingTarget<Z>(target: Target<Z>) : Target<Z> by target
