/*
 * Builds a one-time WorkManager request for worker W after applying the caller's builder block.
 */
package dssl.client.extensions

import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest

inline fun <reified W : ListenableWorker> buildOneTimeWorkRequest(block: OneTimeWorkRequest.Builder.() -> Unit)
        = OneTimeWorkRequest.Builder(W::class.java).apply(block).build()
