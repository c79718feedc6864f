/*
 * Dagger factory for the template channels DAO, which RepositoryModule takes from the MainDatabase
 * that the injected provider yields.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.TemplateChannelsDao;

import javax.inject.Provider;

/**
 * Dagger factory for the TemplateChannelsDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideTemplateChannelsDaoFactory implements Factory<TemplateChannelsDao> {
  private final RepositoryModule module;

  /**
   * The database comes from this provider on every get() call and is never held as a field value
   * here.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideTemplateChannelsDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public TemplateChannelsDao get() {
    return provideTemplateChannelsDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideTemplateChannelsDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideTemplateChannelsDaoFactory(module, dbProvider);
  }

  public static TemplateChannelsDao provideTemplateChannelsDao(RepositoryModule instance, MainDatabase db) {
    // A null returned by the module ends in a NullPointerException with this message, because the
    // provides method is not nullable.
    return Preconditions.checkNotNull(instance.provideTemplateChannelsDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
