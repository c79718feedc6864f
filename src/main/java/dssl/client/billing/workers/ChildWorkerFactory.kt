/*
 * Creation contract that each worker's Factory extends, so one injected map can hold factories for
 * different workers.
 */
package dssl.client.billing.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

interface ChildWorkerFactory {
    fun create(
        context: Context,
        workerParams: WorkerParameters
    ): ListenableWorker
}
