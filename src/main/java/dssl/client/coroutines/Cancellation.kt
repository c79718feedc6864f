/*
 * Helpers that rethrow a caught cancellation and run a handler only when a job ends by
 * cancellation, not when it completes normally or fails.
 */
package dssl.client.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

fun Throwable.throwIfCancellation() {
    if (this is CancellationException)
        throw this
}

fun Job.invokeOnCancellation(
        handler: (cause: CancellationException) -> Unit
): DisposableHandle {
    return invokeOnCompletion { cause ->
        if (cause is CancellationException)
            handler(cause)
    }
}

fun CoroutineContext.invokeOnCancellation(
        handler: (cause: CancellationException) -> Unit
): DisposableHandle {
    // A context with no Job cannot be watched, so registration throws.
    return this[Job]?.invokeOnCancellation(handler)
            ?: throw IllegalStateException("Cancellation handler $handler cannot be registered in context without a job: $this")
}
