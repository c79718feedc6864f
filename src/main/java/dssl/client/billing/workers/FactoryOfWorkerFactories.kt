/*
 * Builds WorkManager workers through injected per-class factories. createWorker first rewrites
 * legacy class names, then loads the class by reflection, then looks up a factory provider by
 * exact class or, failing that, by a registered subclass, and asks that provider's factory for the
 * worker. Any miss returns null, which WorkManager takes as the cue to try its default creation
 * instead.
 */
package dssl.client.billing.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Inject
import javax.inject.Provider
import timber.log.Timber

class FactoryOfWorkerFactories
@Inject
constructor(private val factoryProviders: @JvmSuppressWildcards Map<Class<out ListenableWorker>, Provider<ChildWorkerFactory>>)
    : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        val correctWorkerClassName = correctWorkerClassName(workerClassName)
        val workerClass = findWorkerClass(correctWorkerClassName)
        // A class that cannot be loaded has already been logged in findWorkerClass, so it just
        // yields null here.
        if (workerClass == null) return null
        val factoryProvider = findProvider(workerClass) ?: return null
        return factoryProvider.get().create(appContext, workerParameters)
    }

    private fun findWorkerClass(workerClassName: String): Class<out ListenableWorker>? {
        return try {
            Class.forName(workerClassName).asSubclass(ListenableWorker::class.java)
        } catch (e: ClassNotFoundException) {
            Timber.e("Worker class not found: $workerClassName")
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T: ListenableWorker>findProvider(workerClass: Class<T>): Provider<ChildWorkerFactory>? {
        // An exact key match wins; otherwise the first entry, in map iteration order, whose key is
        // a subclass of the requested class is used.
        return factoryProviders[workerClass]
            ?: factoryProviders.entries.firstOrNull { entry ->
                workerClass.isAssignableFrom(entry.key)
            }?.value
    }

    companion object {

        /* Old worker (service) class names mapped to the worker classes that replace them,
         * so that previously scheduled work is created with the current classes.
         */
        private val OLD_WORKER_CLASS_NAMES_MAPPING = mapOf(
            "dssl.client.billing.services.PurchaseConfirmation" to "dssl.client.billing.workers.PurchaseConfirmationWorker",
            "dssl.client.billing.services.RemoveUnconfirmedPurchases" to "dssl.client.billing.workers.RemoveUnconfirmedPurchasesWorker",
            "dssl.client.billing.services.SaveUnconfirmedPurchases" to "dssl.client.billing.workers.SaveUnconfirmedPurchasesWorker"
        )

        /**
         * Names absent from the mapping pass through unchanged, e.g. the old
         * SaveUnconfirmedPurchases service name becomes SaveUnconfirmedPurchasesWorker, while
         * PurchaseConfirmationWorker stays as it is.
         */
        private fun correctWorkerClassName(workerClassName: String): String {
            return OLD_WORKER_CLASS_NAMES_MAPPING[workerClassName] ?: workerClassName
        }
    }
}
