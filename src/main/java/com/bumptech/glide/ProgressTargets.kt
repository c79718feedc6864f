package com.bumptech.glide

import com.bumptech.glide.util.Executors
import dssl.client.util.glide.ProgressTarget

/**
 * Loads into a [ProgressTarget] that also listens to the request, so it learns when the load
 * starts, fails or completes. Lives in Glide's package to reach the listener form of `into`.
 */
fun <T, Z> RequestBuilder<Z>.intoProgressTarget(target: ProgressTarget<T, Z>): ProgressTarget<T, Z> =
    into(target, target, Executors.mainThreadExecutor())
