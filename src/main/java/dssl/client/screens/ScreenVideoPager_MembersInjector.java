/*
 * Dagger member injector for ScreenVideoPager: it keeps providers for a Cloud and a
 * CameraRepository and copies one instance from each into the pager's fields. create and the
 * constructor only store the providers, and nothing is fetched until injectMembers runs.
 */
package dssl.client.screens;

import dagger.MembersInjector;

import dssl.client.data.CameraRepository;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class ScreenVideoPager_MembersInjector implements MembersInjector<ScreenVideoPager> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  public ScreenVideoPager_MembersInjector(Provider<Cloud> cloudProvider,
      Provider<CameraRepository> cameraRepositoryProvider) {
    this.cloudProvider = cloudProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
  }

  public static MembersInjector<ScreenVideoPager> create(Provider<Cloud> cloudProvider,
      Provider<CameraRepository> cameraRepositoryProvider) {
    return new ScreenVideoPager_MembersInjector(cloudProvider, cameraRepositoryProvider);
  }

  @Override
  public void injectMembers(ScreenVideoPager instance) {
    // Each injection calls get on both providers, cloud first, then the repository.
    injectCloud(instance, cloudProvider.get());
    injectCameraRepository(instance, cameraRepositoryProvider.get());
  }

  public static void injectCloud(ScreenVideoPager instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectCameraRepository(
      ScreenVideoPager instance, CameraRepository cameraRepository) {
    instance.cameraRepository = cameraRepository;
  }
}
