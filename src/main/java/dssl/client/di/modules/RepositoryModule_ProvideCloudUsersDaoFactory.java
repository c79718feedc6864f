/*
 * Dagger factory for the cloud users DAO, which RepositoryModule returns for the MainDatabase that
 * the injected provider supplies.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.CloudUsersDao;

import javax.inject.Provider;

/**
 * Dagger factory for the CloudUsersDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideCloudUsersDaoFactory implements Factory<CloudUsersDao> {
  private final RepositoryModule module;

  /**
   * The database is looked up through this provider on every get() call and is not held in this
   * factory.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideCloudUsersDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public CloudUsersDao get() {
    return provideCloudUsersDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideCloudUsersDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideCloudUsersDaoFactory(module, dbProvider);
  }

  public static CloudUsersDao provideCloudUsersDao(RepositoryModule instance, MainDatabase db) {
    // A null from the module is turned into a NullPointerException with this message, because the
    // provides method is not nullable.
    return Preconditions.checkNotNull(instance.provideCloudUsersDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
