/*
 * Supplies BillingInteractor instances for dependency injection from three providers. get resolves
 * the cloud and the billing manager when the interactor is built, but passes the output provider
 * itself. The interactor therefore looks up its output each time a result arrives, not once at
 * creation. create builds the factory, and newInstance builds an interactor from values already at
 * hand.
 */
package dssl.client.billing;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class BillingInteractor_Factory implements Factory<BillingInteractor> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<BillingManager> billingApiProvider;

  private final Provider<BillingContracts.IBillingInteractorOutput> outputProvider;

  public BillingInteractor_Factory(
      Provider<Cloud> cloudProvider,
      Provider<BillingManager> billingApiProvider,
      Provider<BillingContracts.IBillingInteractorOutput> outputProvider) {
    this.cloudProvider = cloudProvider;
    this.billingApiProvider = billingApiProvider;
    this.outputProvider = outputProvider;
  }

  @Override
  public BillingInteractor get() {
    return new BillingInteractor(
        cloudProvider.get(), billingApiProvider.get(), outputProvider);
  }

  public static BillingInteractor_Factory create(
      Provider<Cloud> cloudProvider,
      Provider<BillingManager> billingApiProvider,
      Provider<BillingContracts.IBillingInteractorOutput> outputProvider) {
    return new BillingInteractor_Factory(cloudProvider, billingApiProvider, outputProvider);
  }

  public static BillingInteractor newInstance(
      Cloud cloud, BillingManager billingApi, Provider<BillingContracts.IBillingInteractorOutput> output) {
    return new BillingInteractor(cloud, billingApi, output);
  }
}
