/*
 * Base for repositories whose database work is launched fire-and-forget on one shared DbTask
 * thread. Failures are logged, not passed to the caller.
 */
package dssl.client.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import timber.log.Timber

abstract class BaseRepository : CoroutineScope {

    companion object {
        /**
         * Held in the companion, so instances of every subclass queue on the same single thread.
         */
        private val context = newSingleThreadContext("DbTask")
    }

    override val coroutineContext get() = context

    protected fun <T> runDbTask(body: suspend () -> T) = launch {
        try {
            body()
        } catch (ce: Exception) {
            Timber.e(ce, "DB task execution failed")
        }
    }
}
