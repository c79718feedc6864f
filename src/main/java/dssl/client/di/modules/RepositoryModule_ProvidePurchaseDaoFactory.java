/*
 * Dagger factory for the purchase DAO, which RepositoryModule creates from a MainDatabase that the
 * provider supplies.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.PurchaseDao;

import javax.inject.Provider;

/**
 * Dagger factory for the PurchaseDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvidePurchaseDaoFactory implements Factory<PurchaseDao> {
  private final RepositoryModule module;

  /**
   * The provider is consulted for the database anew on every get() call.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvidePurchaseDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public PurchaseDao get() {
    return providePurchaseDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvidePurchaseDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvidePurchaseDaoFactory(module, dbProvider);
  }

  public static PurchaseDao providePurchaseDao(RepositoryModule instance, MainDatabase db) {
    // Since the provides method is not nullable, a null from the module raises a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providePurchaseDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
