/*
 * Dagger factory for the template DAO; get() feeds a MainDatabase from the provider into
 * RepositoryModule's provideTemplatesDao.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.TemplateDao;

import javax.inject.Provider;

/**
 * Dagger factory for the TemplateDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideTemplatesDaoFactory implements Factory<TemplateDao> {
  private final RepositoryModule module;

  /**
   * The provider is asked for the database again each time get() runs.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideTemplatesDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public TemplateDao get() {
    return provideTemplatesDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideTemplatesDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideTemplatesDaoFactory(module, dbProvider);
  }

  public static TemplateDao provideTemplatesDao(RepositoryModule instance, MainDatabase db) {
    // Throws a NullPointerException with this message when the module returns null, since the
    // binding is not nullable.
    return Preconditions.checkNotNull(instance.provideTemplatesDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
