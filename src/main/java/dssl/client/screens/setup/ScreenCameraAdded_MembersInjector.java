/*
 * Sets the cloud, settings and workManager fields of a ScreenCameraAdded. injectMembers reads one
 * value from each of the three providers and passes it to the matching static setter. Those
 * setters can also be used alone to assign a single field. Because the fields are assigned
 * directly, they must remain visible within this package and non-final.
 */
package dssl.client.screens.setup;

import androidx.work.WorkManager;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;

import javax.inject.Provider;

public final class ScreenCameraAdded_MembersInjector implements MembersInjector<ScreenCameraAdded> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<Settings> settingsProvider;

  private final Provider<WorkManager> workManagerProvider;

  public ScreenCameraAdded_MembersInjector(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider, Provider<WorkManager> workManagerProvider) {
    this.cloudProvider = cloudProvider;
    this.settingsProvider = settingsProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public static MembersInjector<ScreenCameraAdded> create(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider, Provider<WorkManager> workManagerProvider) {
    return new ScreenCameraAdded_MembersInjector(cloudProvider, settingsProvider, workManagerProvider);
  }

  @Override
  public void injectMembers(ScreenCameraAdded instance) {
    // Each provider is asked once per injection; the three assignments are independent, so their
    // order does not matter.
    injectCloud(instance, cloudProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectWorkManager(instance, workManagerProvider.get());
  }

  public static void injectCloud(ScreenCameraAdded instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectSettings(ScreenCameraAdded instance, Settings settings) {
    instance.settings = settings;
  }

  public static void injectWorkManager(ScreenCameraAdded instance, WorkManager workManager) {
    instance.workManager = workManager;
  }
}
