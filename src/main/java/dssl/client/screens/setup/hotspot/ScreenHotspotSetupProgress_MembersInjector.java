/*
 * Fills the hotspotManager and workManager fields of a ScreenHotspotSetupProgress from two Dagger
 * providers. create() pairs the providers, and injectMembers() resolves each one and hands the
 * result to the matching static setter.
 */
package dssl.client.screens.setup.hotspot;

import androidx.work.WorkManager;

import dagger.MembersInjector;

import dssl.client.camera.setup.HotspotManager;

import javax.inject.Provider;

public final class ScreenHotspotSetupProgress_MembersInjector implements MembersInjector<ScreenHotspotSetupProgress> {
  private final Provider<HotspotManager> hotspotManagerProvider;

  private final Provider<WorkManager> workManagerProvider;

  public ScreenHotspotSetupProgress_MembersInjector(
      Provider<HotspotManager> hotspotManagerProvider, Provider<WorkManager> workManagerProvider) {
    this.hotspotManagerProvider = hotspotManagerProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public static MembersInjector<ScreenHotspotSetupProgress> create(
      Provider<HotspotManager> hotspotManagerProvider, Provider<WorkManager> workManagerProvider) {
    return new ScreenHotspotSetupProgress_MembersInjector(hotspotManagerProvider, workManagerProvider);
  }

  @Override
  public void injectMembers(ScreenHotspotSetupProgress instance) {
    // The HotspotManager is assigned before the WorkManager, and each provider is resolved only
    // when injection runs.
    injectHotspotManager(instance, hotspotManagerProvider.get());
    injectWorkManager(instance, workManagerProvider.get());
  }

  public static void injectHotspotManager(ScreenHotspotSetupProgress instance,
      HotspotManager hotspotManager) {
    // Plain field writes, so both fields must be visible from this package; the static setters
    // accept any instance, so dependencies can be supplied without a provider.
    instance.hotspotManager = hotspotManager;
  }

  public static void injectWorkManager(ScreenHotspotSetupProgress instance,
      WorkManager workManager) {
    instance.workManager = workManager;
  }
}
