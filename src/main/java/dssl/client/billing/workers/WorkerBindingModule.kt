/*
 * Fills the map injected into FactoryOfWorkerFactories. Each method binds a worker's Factory as a
 * ChildWorkerFactory and, through @IntoMap with @WorkerKey, files it under that worker's class, so
 * the map ends up pairing worker classes with their factories. A worker class with no entry here,
 * and no registered subclass, gets null from createWorker. Two methods with the same key would
 * give Dagger a duplicate map key and fail the build.
 */
package dssl.client.billing.workers

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import dssl.client.cloud.RevokePushRecipientWorker
import dssl.client.cloud.UpdatePushRecipientWorker
import dssl.client.cloud.export.ArchiveExportWorker
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker
import dssl.client.cloud.workers.UpdateAlarmStatus
import dssl.client.screens.setup.AddCameraWorker
import dssl.client.screens.setup.EditCameraWorker
import dssl.client.services.SurveyNotificationWorker

@Module
interface WorkerBindingModule {
    /**
     * Binding a Factory as ChildWorkerFactory works because the Factory extends
     * ChildWorkerFactory, as the three billing workers' Factory interfaces here do.
     */
    @Binds
    @IntoMap
    @WorkerKey(PurchaseConfirmationWorker::class)
    fun bindPurchaseConfirmationWorker(factory: PurchaseConfirmationWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(SaveUnconfirmedPurchasesWorker::class)
    fun bindSaveUnconfirmedPurchasesWorker(factory: SaveUnconfirmedPurchasesWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(RemoveUnconfirmedPurchasesWorker::class)
    fun bindRemoveUnconfirmedPurchasesWorker(factory: RemoveUnconfirmedPurchasesWorker.Factory): ChildWorkerFactory

    /**
     * The remaining entries follow the same pattern for workers in other packages; each key must
     * name the class WorkManager records for the work.
     */
    @Binds
    @IntoMap
    @WorkerKey(UpdatePushRecipientWorker::class)
    fun bindUpdatePushRecipientWorker(factory: UpdatePushRecipientWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(RevokePushRecipientWorker::class)
    fun bindRevokePushRecipientWorker(factory: RevokePushRecipientWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(ArchiveExportWorker::class)
    fun bindArchiveExportWorker(factory: ArchiveExportWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(BatchUpdateAlarmStatusWorker::class)
    fun bindBatchUpdateAlarmStatusWorker(factory: BatchUpdateAlarmStatusWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(UpdateAlarmStatus::class)
    fun bindUpdateAlarmStatusWorker(factory: UpdateAlarmStatus.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(EditCameraWorker::class)
    fun bindEditCameraWorker(factory: EditCameraWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(AddCameraWorker::class)
    fun bindAddCameraWorker(factory: AddCameraWorker.Factory): ChildWorkerFactory

    @Binds
    @IntoMap
    @WorkerKey(SurveyNotificationWorker::class)
    fun bindSurveyNotificationWorker(factory: SurveyNotificationWorker.Factory): ChildWorkerFactory
}
