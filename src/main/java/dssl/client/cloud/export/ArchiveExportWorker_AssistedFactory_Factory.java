/*
 * Builds ArchiveExportWorker_AssistedFactory objects from three providers. The constructor and
 * create store them, and get forwards the providers themselves, unresolved, through newInstance to
 * the assisted factory. Resolving the WorkManager, ArchiveExportManager and Cloud is left to the
 * assisted factory, at worker creation.
 */
package dssl.client.cloud.export;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class ArchiveExportWorker_AssistedFactory_Factory implements Factory<ArchiveExportWorker_AssistedFactory> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<ArchiveExportManager> exportManagerProvider;

  private final Provider<Cloud> cloudProvider;

  public ArchiveExportWorker_AssistedFactory_Factory(
      Provider<WorkManager> workManagerProvider,
      Provider<ArchiveExportManager> exportManagerProvider,
      Provider<Cloud> cloudProvider) {
    this.workManagerProvider = workManagerProvider;
    this.exportManagerProvider = exportManagerProvider;
    this.cloudProvider = cloudProvider;
  }

  @Override
  public ArchiveExportWorker_AssistedFactory get() {
    // Passing providers rather than instances keeps get cheap and avoids building an
    // ArchiveExportManager, which itself needs a WorkManager, Cloud and Tube, before any export
    // worker exists.
    return newInstance(workManagerProvider, exportManagerProvider, cloudProvider);
  }

  public static ArchiveExportWorker_AssistedFactory_Factory create(
      Provider<WorkManager> workManagerProvider,
      Provider<ArchiveExportManager> exportManagerProvider,
      Provider<Cloud> cloudProvider) {
    return new ArchiveExportWorker_AssistedFactory_Factory(workManagerProvider, exportManagerProvider, cloudProvider);
  }

  /**
   * The argument order must match the assisted factory constructor: WorkManager, then export
   * manager, then Cloud.
   */
  public static ArchiveExportWorker_AssistedFactory newInstance(
      Provider<WorkManager> workManagerProvider,
      Provider<ArchiveExportManager> exportManagerProvider, Provider<Cloud> cloudProvider) {
    return new ArchiveExportWorker_AssistedFactory(workManagerProvider, exportManagerProvider, cloudProvider);
  }
}
