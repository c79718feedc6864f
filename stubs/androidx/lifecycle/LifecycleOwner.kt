// Stand-in for lifecycle-runtime-ktx's lifecycleScope (androidx.lifecycle:lifecycle-runtime-ktx),
// which no registry serves here. The scope lives as long as the lifecycle: it is kept on the
// Lifecycle and cancelled when the lifecycle is destroyed. launchWhenResumed runs its block only
// while the lifecycle is at least resumed: the block's steps wait while it is paused.
package androidx.lifecycle

import java.util.ArrayDeque
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val LifecycleOwner.lifecycleScope: LifecycleCoroutineScope
    get() {
        val lifecycle = lifecycle
        while (true) {
            (lifecycle.mInternalScopeRef.get() as LifecycleCoroutineScope?)?.let { return it }
            val scope = LifecycleCoroutineScope(lifecycle, SupervisorJob() + Dispatchers.Main.immediate)
            if (lifecycle.mInternalScopeRef.compareAndSet(null, scope)) {
                scope.register()
                return scope
            }
        }
    }

class LifecycleCoroutineScope internal constructor(
    private val lifecycle: Lifecycle,
    override val coroutineContext: CoroutineContext
) : CoroutineScope, LifecycleEventObserver {

    init {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            coroutineContext.cancel()
        }
    }

    internal fun register() {
        launch(Dispatchers.Main.immediate) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
                lifecycle.addObserver(this@LifecycleCoroutineScope)
            } else {
                coroutineContext.cancel()
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }

    fun launchWhenResumed(block: suspend CoroutineScope.() -> Unit): Job = launch {
        // This scope runs on the main thread, where lifecycle observers are added and removed.
        val dispatcher = PausingDispatcher(lifecycle, Lifecycle.State.RESUMED)
        lifecycle.addObserver(dispatcher)
        try {
            withContext(dispatcher, block)
        } finally {
            lifecycle.removeObserver(dispatcher)
        }
    }
}

/**
 * Runs its tasks on the main thread while the lifecycle is at least [minState] and holds them
 * while it is below; once the lifecycle is destroyed it runs them all, so that cancelled
 * coroutines can finish.
 */
private class PausingDispatcher(
    private val lifecycle: Lifecycle,
    private val minState: Lifecycle.State
) : CoroutineDispatcher(), LifecycleEventObserver {
    private val held = ArrayDeque<Runnable>()

    private fun canRun() = lifecycle.currentState.isAtLeast(minState) ||
        lifecycle.currentState == Lifecycle.State.DESTROYED

    /**
     * Every task is posted to the main thread, even one dispatched there while the lifecycle is
     * resumed; lifecycle-runtime-ktx runs such a task at once.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Dispatchers.Main.dispatch(context, Runnable {
            if (canRun()) block.run() else held.add(block)
        })
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        while (canRun() && held.isNotEmpty()) {
            held.poll()?.run()
        }
    }
}
