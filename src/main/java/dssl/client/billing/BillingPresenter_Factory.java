/*
 * Builds BillingPresenter instances for dependency injection: each get call pulls an interactor, a
 * Cloud and a BillingDoorway from the three providers and passes them to the presenter constructor
 * through newInstance. create wraps the providers, and newInstance lets callers that already hold
 * the dependencies construct the presenter directly.
 */
package dssl.client.billing;

import dagger.internal.Factory;

import dssl.client.billing.BillingContracts.IBillingInteractor;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class BillingPresenter_Factory implements Factory<BillingPresenter> {
  private final Provider<IBillingInteractor> interactorProvider;

  private final Provider<Cloud> cloudProvider;

  private final Provider<BillingDoorway> doorwayProvider;

  public BillingPresenter_Factory(Provider<IBillingInteractor> interactorProvider,
      Provider<Cloud> cloudProvider, Provider<BillingDoorway> doorwayProvider) {
    this.interactorProvider = interactorProvider;
    this.cloudProvider = cloudProvider;
    this.doorwayProvider = doorwayProvider;
  }

  @Override
  public BillingPresenter get() {
    // A new presenter is constructed on every call.
    return newInstance(interactorProvider.get(), cloudProvider.get(), doorwayProvider.get());
  }

  public static BillingPresenter_Factory create(Provider<IBillingInteractor> interactorProvider,
      Provider<Cloud> cloudProvider, Provider<BillingDoorway> doorwayProvider) {
    return new BillingPresenter_Factory(interactorProvider, cloudProvider, doorwayProvider);
  }

  public static BillingPresenter newInstance(IBillingInteractor interactor, Cloud cloud,
      BillingDoorway doorway) {
    return new BillingPresenter(interactor, cloud, doorway);
  }
}
