/*
 * Builds an ArchiveExportManager from a WorkManager, a Cloud and a Tube. The constructor and
 * create only store the three providers. get resolves all three and passes the results, in that
 * order, to newInstance, which calls the manager constructor.
 */
package dssl.client.cloud.export;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import dssl.client.network.Tube;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class ArchiveExportManager_Factory implements Factory<ArchiveExportManager> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<Cloud> cloudProvider;

  private final Provider<Tube> tubeProvider;

  public ArchiveExportManager_Factory(
      Provider<WorkManager> workManagerProvider,
      Provider<Cloud> cloudProvider,
      Provider<Tube> tubeProvider) {
    this.workManagerProvider = workManagerProvider;
    this.cloudProvider = cloudProvider;
    this.tubeProvider = tubeProvider;
  }

  @Override
  public ArchiveExportManager get() {
    // All three dependencies are resolved here, so every get call constructs a new manager with
    // whatever instances the providers return at that moment.
    return newInstance(workManagerProvider.get(), cloudProvider.get(), tubeProvider.get());
  }

  public static ArchiveExportManager_Factory create(
      Provider<WorkManager> workManagerProvider,
      Provider<Cloud> cloudProvider,
      Provider<Tube> tubeProvider) {
    return new ArchiveExportManager_Factory(workManagerProvider, cloudProvider, tubeProvider);
  }

  public static ArchiveExportManager newInstance(
      WorkManager workManager, Cloud cloud, Tube tube) {
    return new ArchiveExportManager(workManager, cloud, tube);
  }
}
