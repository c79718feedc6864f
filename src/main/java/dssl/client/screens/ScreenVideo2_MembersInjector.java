/*
 * Dagger member injector for ScreenVideo2: it holds providers for a Cloud and a CameraRepository
 * and assigns them to the screen's fields. injectMembers draws one instance from each provider per
 * call, while the static helpers assign a given instance directly.
 */
package dssl.client.screens;

import dagger.MembersInjector;

import dssl.client.data.CameraRepository;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class ScreenVideo2_MembersInjector implements MembersInjector<ScreenVideo2> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  public ScreenVideo2_MembersInjector(Provider<Cloud> cloudProvider,
      Provider<CameraRepository> cameraRepositoryProvider) {
    this.cloudProvider = cloudProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
  }

  public static MembersInjector<ScreenVideo2> create(Provider<Cloud> cloudProvider,
      Provider<CameraRepository> cameraRepositoryProvider) {
    return new ScreenVideo2_MembersInjector(cloudProvider, cameraRepositoryProvider);
  }

  @Override
  public void injectMembers(ScreenVideo2 instance) {
    // The cloud is set first, then the repository; whether get returns a shared or a new instance
    // depends on the binding's scope.
    injectCloud(instance, cloudProvider.get());
    injectCameraRepository(instance, cameraRepositoryProvider.get());
  }

  public static void injectCloud(ScreenVideo2 instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectCameraRepository(
      ScreenVideo2 instance, CameraRepository cameraRepository) {
    instance.cameraRepository = cameraRepository;
  }
}
