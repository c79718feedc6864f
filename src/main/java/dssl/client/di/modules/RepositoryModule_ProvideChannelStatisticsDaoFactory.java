/*
 * Dagger factory for the channel statistics DAO: get() pulls a MainDatabase from the provider and
 * asks RepositoryModule for the DAO built from it.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.ChannelStatisticsDao;

import javax.inject.Provider;

/**
 * Dagger factory for the ChannelStatisticsDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideChannelStatisticsDaoFactory implements Factory<ChannelStatisticsDao> {
  private final RepositoryModule module;

  /**
   * Holds no database itself; the provider is asked again each time get() runs.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideChannelStatisticsDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public ChannelStatisticsDao get() {
    return provideChannelStatisticsDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores its two arguments.
   */
  public static RepositoryModule_ProvideChannelStatisticsDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideChannelStatisticsDaoFactory(module, dbProvider);
  }

  public static ChannelStatisticsDao provideChannelStatisticsDao(RepositoryModule instance, MainDatabase db) {
    // A null result from the module method ends in a NullPointerException with this message,
    // because the provides method is not nullable.
    return Preconditions.checkNotNull(instance.provideChannelStatisticsDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
