/*
 * Supplies a ScreenQrHint with its CameraModelController through a Dagger provider, resolving the
 * provider each time members are injected.
 */
package dssl.client.screens.setup.hotspot;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenQrHint_MembersInjector implements MembersInjector<ScreenQrHint> {
  private final Provider<CameraModelController> cameraModelControllerProvider;

  public ScreenQrHint_MembersInjector(
      Provider<CameraModelController> cameraModelControllerProvider) {
    this.cameraModelControllerProvider = cameraModelControllerProvider;
  }

  public static MembersInjector<ScreenQrHint> create(
      Provider<CameraModelController> cameraModelControllerProvider) {
    return new ScreenQrHint_MembersInjector(cameraModelControllerProvider);
  }

  @Override
  public void injectMembers(ScreenQrHint instance) {
    // One provider lookup per injection, with the result passed straight to the static setter.
    injectCameraModelController(instance, cameraModelControllerProvider.get());
  }

  public static void injectCameraModelController(ScreenQrHint instance,
      CameraModelController cameraModelController) {
    // Direct field write, so cameraModelController must be at least package-visible in
    // ScreenQrHint.
    instance.cameraModelController = cameraModelController;
  }
}
