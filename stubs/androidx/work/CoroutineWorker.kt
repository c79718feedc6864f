// Stand-in for work-runtime-ktx's CoroutineWorker (androidx.work:work-runtime-ktx), which no
// registry serves here. doWork runs as a coroutine on coroutineContext; its result completes the
// future that WorkManager waits on, and stopping the work cancels the coroutine.
package androidx.work

import android.content.Context
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

abstract class CoroutineWorker(
    appContext: Context,
    params: WorkerParameters
) : ListenableWorker(appContext, params) {

    private val job = Job()
    private val future: SettableFuture<Result> = SettableFuture.create()

    init {
        future.addListener(Runnable {
            if (future.isCancelled) {
                job.cancel()
            }
        }, taskExecutor.backgroundExecutor)
    }

    open val coroutineContext: CoroutineDispatcher = Dispatchers.Default

    final override fun startWork(): ListenableFuture<Result> {
        CoroutineScope(coroutineContext + job).launch {
            try {
                future.set(doWork())
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }

    abstract suspend fun doWork(): Result

    suspend fun setProgress(data: Data) {
        setProgressAsync(data).await()
    }

    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        setForegroundAsync(foregroundInfo).await()
    }

    final override fun onStopped() {
        super.onStopped()
        future.cancel(false)
    }
}

/**
 * Unlike work-runtime-ktx's await, cancelling the waiting coroutine leaves this future running,
 * because nothing here cancels it.
 */
private suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
    addListener(Runnable {
        try {
            cont.resume(get())
        } catch (e: ExecutionException) {
            cont.resumeWithException(e.cause ?: e)
        } catch (e: CancellationException) {
            cont.cancel(e)
        }
    }, DirectExecutor)
}

private object DirectExecutor : java.util.concurrent.Executor {
    override fun execute(command: Runnable) = command.run()
}
