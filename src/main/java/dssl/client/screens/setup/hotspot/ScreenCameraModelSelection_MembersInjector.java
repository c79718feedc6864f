/*
 * Sets the modelsController field of a ScreenCameraModelSelection from a Dagger provider: create()
 * wraps the provider and injectMembers() performs the assignment.
 */
package dssl.client.screens.setup.hotspot;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenCameraModelSelection_MembersInjector implements MembersInjector<ScreenCameraModelSelection> {
  private final Provider<CameraModelController> modelsControllerProvider;

  public ScreenCameraModelSelection_MembersInjector(Provider<CameraModelController> modelsControllerProvider) {
    this.modelsControllerProvider = modelsControllerProvider;
  }

  public static MembersInjector<ScreenCameraModelSelection> create(Provider<CameraModelController> modelsControllerProvider) {
    return new ScreenCameraModelSelection_MembersInjector(modelsControllerProvider);
  }

  @Override
  public void injectMembers(ScreenCameraModelSelection instance) {
    // The provider is queried on every injection, so each screen gets whatever controller the
    // provider supplies at that moment.
    injectModelsController(instance, modelsControllerProvider.get());
  }

  public static void injectModelsController(ScreenCameraModelSelection instance,
      CameraModelController modelsController) {
    // Writes the field directly, so it must be at least package-visible in
    // ScreenCameraModelSelection.
    instance.modelsController = modelsController;
  }
}
