/*
 * Builds CameraModelController instances for Dagger, taking the Context from an injected provider
 * each time one is requested.
 */
package dssl.client.screens.setup.hotspot;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CameraModelController_Factory implements Factory<CameraModelController> {
  private final Provider<Context> contextProvider;

  public CameraModelController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CameraModelController get() {
    // Each call resolves a Context from the provider and constructs a new controller, so nothing
    // is cached here.
    return newInstance(contextProvider.get());
  }

  public static CameraModelController_Factory create(Provider<Context> contextProvider) {
    return new CameraModelController_Factory(contextProvider);
  }

  public static CameraModelController newInstance(Context context) {
    return new CameraModelController(context);
  }
}
