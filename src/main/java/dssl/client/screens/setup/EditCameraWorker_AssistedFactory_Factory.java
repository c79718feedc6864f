/*
 * Dagger factory for EditCameraWorker_AssistedFactory that stores one Cloud provider and passes it
 * to each new factory object.
 */
package dssl.client.screens.setup;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class EditCameraWorker_AssistedFactory_Factory implements Factory<EditCameraWorker_AssistedFactory> {
  private final Provider<Cloud> cloudProvider;

  public EditCameraWorker_AssistedFactory_Factory(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  @Override
  public EditCameraWorker_AssistedFactory get() {
    // Every get() builds a fresh factory sharing the same provider; no instance is kept.
    return newInstance(cloudProvider);
  }

  public static EditCameraWorker_AssistedFactory_Factory create(Provider<Cloud> cloudProvider) {
    return new EditCameraWorker_AssistedFactory_Factory(cloudProvider);
  }

  /**
   * Static path for callers that already hold the provider and have no instance of this class.
   */
  public static EditCameraWorker_AssistedFactory newInstance(Provider<Cloud> cloudProvider) {
    return new EditCameraWorker_AssistedFactory(cloudProvider);
  }
}
