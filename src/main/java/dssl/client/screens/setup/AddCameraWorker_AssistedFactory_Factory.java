/*
 * Dagger factory that hands out AddCameraWorker_AssistedFactory objects. It keeps the two
 * providers it was created with and passes that same pair to every factory it builds.
 */
package dssl.client.screens.setup;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;

import javax.inject.Provider;

public final class AddCameraWorker_AssistedFactory_Factory implements Factory<AddCameraWorker_AssistedFactory> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<Settings> settingsProvider;

  public AddCameraWorker_AssistedFactory_Factory(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider) {
    this.cloudProvider = cloudProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public AddCameraWorker_AssistedFactory get() {
    // Each get() returns a new factory object; nothing is cached here.
    return newInstance(cloudProvider, settingsProvider);
  }

  public static AddCameraWorker_AssistedFactory_Factory create(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider) {
    return new AddCameraWorker_AssistedFactory_Factory(cloudProvider, settingsProvider);
  }

  /**
   * Static, so a caller that already holds both providers can build the factory without an
   * instance of this class.
   */
  public static AddCameraWorker_AssistedFactory newInstance(Provider<Cloud> cloudProvider,
      Provider<Settings> settingsProvider) {
    return new AddCameraWorker_AssistedFactory(cloudProvider, settingsProvider);
  }
}
