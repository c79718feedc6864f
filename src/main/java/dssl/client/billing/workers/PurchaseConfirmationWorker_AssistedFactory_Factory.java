/*
 * Dagger factory that produces PurchaseConfirmationWorker_AssistedFactory. It passes on the Cloud
 * provider itself rather than a resolved Cloud. The Cloud is therefore not resolved when the
 * factory is made, but each time a worker is created.
 */
package dssl.client.billing.workers;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class PurchaseConfirmationWorker_AssistedFactory_Factory implements Factory<PurchaseConfirmationWorker_AssistedFactory> {
  private final Provider<Cloud> cloudProvider;

  public PurchaseConfirmationWorker_AssistedFactory_Factory(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  @Override
  public PurchaseConfirmationWorker_AssistedFactory get() {
    // Each get() returns a new assisted factory that shares the same provider.
    return new PurchaseConfirmationWorker_AssistedFactory(cloudProvider);
  }

  public static PurchaseConfirmationWorker_AssistedFactory_Factory create(
      Provider<Cloud> cloudProvider) {
    return new PurchaseConfirmationWorker_AssistedFactory_Factory(cloudProvider);
  }

  /** Proxies {@link PurchaseConfirmationWorker_AssistedFactory#PurchaseConfirmationWorker_AssistedFactory} */
  public static PurchaseConfirmationWorker_AssistedFactory newInstance(Provider<Cloud> cloud) {
    // Same construction as get(), for callers that already hold a Provider.
    return new PurchaseConfirmationWorker_AssistedFactory(cloud);
  }
}
