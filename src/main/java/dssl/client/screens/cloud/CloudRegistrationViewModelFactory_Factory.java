/*
 * Creates CloudRegistrationViewModelFactory objects for Dagger, handing each one the Cloud
 * provider itself rather than a Cloud instance.
 */
package dssl.client.screens.cloud;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class CloudRegistrationViewModelFactory_Factory implements Factory<CloudRegistrationViewModelFactory> {
  private final Provider<Cloud> cloudProvider;

  public CloudRegistrationViewModelFactory_Factory(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  @Override
  public CloudRegistrationViewModelFactory get() {
    // The provider is passed through unresolved, so no Cloud is requested here; the created
    // factory decides when, and how often, to call get().
    return newInstance(cloudProvider);
  }

  public static CloudRegistrationViewModelFactory_Factory create(Provider<Cloud> cloudProvider) {
    return new CloudRegistrationViewModelFactory_Factory(cloudProvider);
  }

  public static CloudRegistrationViewModelFactory newInstance(Provider<Cloud> cloudProvider) {
    return new CloudRegistrationViewModelFactory(cloudProvider);
  }
}
