/*
 * Fills the cloud, settings and workManager fields of a ScreenAddManually from three providers.
 * injectMembers pulls one value from each provider and hands it to the matching static setter. The
 * static setters can also be called alone to set a single field. Because the fields are written
 * directly, they must stay reachable from this package and must not be final.
 */
package dssl.client.screens.setup;

import androidx.work.WorkManager;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;

import javax.inject.Provider;

public final class ScreenAddManually_MembersInjector implements MembersInjector<ScreenAddManually> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<Settings> settingsProvider;

  private final Provider<WorkManager> workManagerProvider;

  public ScreenAddManually_MembersInjector(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider, Provider<WorkManager> workManagerProvider) {
    this.cloudProvider = cloudProvider;
    this.settingsProvider = settingsProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public static MembersInjector<ScreenAddManually> create(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider, Provider<WorkManager> workManagerProvider) {
    return new ScreenAddManually_MembersInjector(cloudProvider, settingsProvider, workManagerProvider);
  }

  @Override
  public void injectMembers(ScreenAddManually instance) {
    // Each provider is queried once per injection, and the three assignments do not depend on one
    // another.
    injectCloud(instance, cloudProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectWorkManager(instance, workManagerProvider.get());
  }

  public static void injectCloud(ScreenAddManually instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectSettings(ScreenAddManually instance, Settings settings) {
    instance.settings = settings;
  }

  public static void injectWorkManager(ScreenAddManually instance, WorkManager workManager) {
    instance.workManager = workManager;
  }
}
