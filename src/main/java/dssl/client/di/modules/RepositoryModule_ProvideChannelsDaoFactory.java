/*
 * Dagger factory for the channels DAO, which RepositoryModule builds from a MainDatabase that the
 * provider supplies.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.ChannelsDao;

import javax.inject.Provider;

/**
 * Dagger factory for the ChannelsDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideChannelsDaoFactory implements Factory<ChannelsDao> {
  private final RepositoryModule module;

  /**
   * The provider is asked for the database again on every get() call.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideChannelsDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public ChannelsDao get() {
    return provideChannelsDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component; it does no work beyond storing the module and the
   * provider.
   */
  public static RepositoryModule_ProvideChannelsDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideChannelsDaoFactory(module, dbProvider);
  }

  public static ChannelsDao provideChannelsDao(RepositoryModule instance, MainDatabase db) {
    // The provides method is not nullable, so a null from the module raises a NullPointerException
    // with this message.
    return Preconditions.checkNotNull(instance.provideChannelsDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
