/*
 * Dagger factory that produces RemoveUnconfirmedPurchasesWorker_AssistedFactory. It hands over the
 * PurchaseDao provider unresolved, so the DAO is obtained only when a worker is created.
 */
package dssl.client.billing.workers;

import dagger.internal.Factory;

import dssl.client.db.dao.PurchaseDao;

import javax.inject.Provider;

public final class RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory implements Factory<RemoveUnconfirmedPurchasesWorker_AssistedFactory> {
  private final Provider<PurchaseDao> daoProvider;

  public RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory(Provider<PurchaseDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public RemoveUnconfirmedPurchasesWorker_AssistedFactory get() {
    // Returns a new assisted factory on every call, each one sharing the same provider.
    return new RemoveUnconfirmedPurchasesWorker_AssistedFactory(daoProvider);
  }

  public static RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory create(
      Provider<PurchaseDao> daoProvider) {
    return new RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory(daoProvider);
  }

  /** Proxies {@link RemoveUnconfirmedPurchasesWorker_AssistedFactory#RemoveUnconfirmedPurchasesWorker_AssistedFactory} */
  public static RemoveUnconfirmedPurchasesWorker_AssistedFactory newInstance(
      Provider<PurchaseDao> dao) {
    // Same construction as get(), for callers that already hold a Provider.
    return new RemoveUnconfirmedPurchasesWorker_AssistedFactory(dao);
  }
}
