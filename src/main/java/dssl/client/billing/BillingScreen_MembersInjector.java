/*
 * Fills the two injected fields of BillingScreen: injectMembers takes one presenter and one
 * BillingManager from the providers and assigns them through the static helpers, in that order.
 * The fields are package-private, so these helpers can assign them directly from the same package.
 */
package dssl.client.billing;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BillingScreen_MembersInjector implements MembersInjector<BillingScreen> {
  private final Provider<BillingContracts.IBillingPresenter> presenterProvider;

  private final Provider<BillingManager> billingManagerProvider;

  public BillingScreen_MembersInjector(
      Provider<BillingContracts.IBillingPresenter> presenterProvider,
      Provider<BillingManager> billingManagerProvider) {
    this.presenterProvider = presenterProvider;
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<BillingScreen> create(
      Provider<BillingContracts.IBillingPresenter> presenterProvider,
      Provider<BillingManager> billingManagerProvider) {
    return new BillingScreen_MembersInjector(presenterProvider, billingManagerProvider);
  }

  @Override
  public void injectMembers(BillingScreen instance) {
    // Both providers are queried on each call, so injecting again replaces both fields.
    injectPresenter(instance, presenterProvider.get());
    injectBillingManager(instance, billingManagerProvider.get());
  }

  public static void injectPresenter(BillingScreen instance,
      BillingContracts.IBillingPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectBillingManager(BillingScreen instance,
      BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
