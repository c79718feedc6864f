/*
 * Dagger factory for the servers DAO: each get() takes a MainDatabase from the provider and passes
 * it to RepositoryModule.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.ServersDao;

import javax.inject.Provider;

/**
 * Dagger factory for the ServersDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideServersDaoFactory implements Factory<ServersDao> {
  private final RepositoryModule module;

  /**
   * The database is not cached here; the provider is asked for it on each get() call.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideServersDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public ServersDao get() {
    return provideServersDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideServersDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideServersDaoFactory(module, dbProvider);
  }

  public static ServersDao provideServersDao(RepositoryModule instance, MainDatabase db) {
    // If the module returns null, this throws a NullPointerException with this message, because
    // the binding is not nullable.
    return Preconditions.checkNotNull(instance.provideServersDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
