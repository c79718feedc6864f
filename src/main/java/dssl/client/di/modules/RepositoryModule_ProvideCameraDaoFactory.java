/*
 * Dagger factory that yields the camera placeholders DAO by passing RepositoryModule a
 * MainDatabase drawn from the injected provider.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;
import dssl.client.db.dao.CameraPlaceholdersDao;

import javax.inject.Provider;

/**
 * Dagger factory for the CameraPlaceholdersDao that RepositoryModule takes from the database.
 */
public final class RepositoryModule_ProvideCameraDaoFactory implements Factory<CameraPlaceholdersDao> {
  private final RepositoryModule module;

  /**
   * The database is fetched through this provider on every get() call and is not kept in this
   * factory.
   */
  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideCameraDaoFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public CameraPlaceholdersDao get() {
    return provideCameraDao(module, dbProvider.get());
  }

  /**
   * Static creator for the generated component, which only stores the module and the provider.
   */
  public static RepositoryModule_ProvideCameraDaoFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideCameraDaoFactory(module, dbProvider);
  }

  public static CameraPlaceholdersDao provideCameraDao(RepositoryModule instance, MainDatabase db) {
    // If the module returns null, this call fails with a NullPointerException that carries this
    // message, because the binding is not marked nullable.
    return Preconditions.checkNotNull(instance.provideCameraDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
