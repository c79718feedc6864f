/*
 * Dagger factory for the DAO of cloud servers' offline capabilities. Each get() obtains a
 * MainDatabase from the provider and hands it to RepositoryModule, which returns the DAO.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;

import javax.inject.Provider;

/**
 * Dagger factory for the CloudServerOfflineCapabilitiesDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory implements Factory<CloudServerOfflineCapabilitiesDao> {
  private final RepositoryModule module;

  /**
   * The database is never stored here; it is requested anew on each get() call.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public CloudServerOfflineCapabilitiesDao get() {
    return provideCloudServerOfflineCapabilitiesDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory(module, dbProvider);
  }

  public static CloudServerOfflineCapabilitiesDao provideCloudServerOfflineCapabilitiesDao(RepositoryModule instance, MainDatabase db) {
    // Fails with a NullPointerException with this message if the module returns null, since the
    // binding is not nullable.
    return Preconditions.checkNotNull(instance.provideCloudServerOfflineCapabilitiesDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
