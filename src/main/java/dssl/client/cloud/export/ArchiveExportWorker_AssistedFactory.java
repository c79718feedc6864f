/*
 * Creates ArchiveExportWorker instances by combining the context and parameters passed to create
 * with a WorkManager, an ArchiveExportManager and a Cloud taken from stored providers.
 */
package dssl.client.cloud.export;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import dssl.client.restful.Cloud;

import javax.inject.Inject;
import javax.inject.Provider;

public final class ArchiveExportWorker_AssistedFactory implements ArchiveExportWorker.Factory {
    private final Provider<WorkManager> workManager;
    private final Provider<ArchiveExportManager> exportManager;
    private final Provider<Cloud> cloud;

    @Inject
    public ArchiveExportWorker_AssistedFactory(Provider<WorkManager> workManager, Provider<ArchiveExportManager> exportManager, Provider<Cloud> cloud) {
        this.workManager = workManager;
        this.exportManager = exportManager;
        this.cloud = cloud;
    }

    @Override
    public ListenableWorker create(Context appContext, WorkerParameters workerParams) {
        // Each dependency is fetched when a worker is created, so building this factory never
        // constructs an ArchiveExportManager or a Cloud, and each worker gets whatever its
        // providers return at that moment.
        return new ArchiveExportWorker(appContext, workerParams, workManager.get(), exportManager.get(), cloud.get());
    }
}
