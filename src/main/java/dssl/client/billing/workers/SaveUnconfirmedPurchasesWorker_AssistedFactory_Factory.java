/*
 * Dagger factory that produces SaveUnconfirmedPurchasesWorker_AssistedFactory. It hands over the
 * PurchaseDao provider unresolved, so the DAO is obtained only when a worker is created.
 */
package dssl.client.billing.workers;

import dagger.internal.Factory;

import dssl.client.db.dao.PurchaseDao;

import javax.inject.Provider;

public final class SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory implements Factory<SaveUnconfirmedPurchasesWorker_AssistedFactory> {
  private final Provider<PurchaseDao> daoProvider;

  public SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory(Provider<PurchaseDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public SaveUnconfirmedPurchasesWorker_AssistedFactory get() {
    // Returns a new assisted factory on every call, each one sharing the same provider.
    return new SaveUnconfirmedPurchasesWorker_AssistedFactory(daoProvider);
  }

  public static SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory create(
      Provider<PurchaseDao> daoProvider) {
    return new SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory(daoProvider);
  }

  /** Proxies {@link SaveUnconfirmedPurchasesWorker_AssistedFactory#SaveUnconfirmedPurchasesWorker_AssistedFactory} */
  public static SaveUnconfirmedPurchasesWorker_AssistedFactory newInstance(
      Provider<PurchaseDao> dao) {
    // Same construction as get(), for callers that already hold a Provider.
    return new SaveUnconfirmedPurchasesWorker_AssistedFactory(dao);
  }
}
