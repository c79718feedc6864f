/*
 * Dagger factory for MainDatabase: get() takes the Application from its provider and lets
 * RepositoryModule build the database from it.
 */
package dssl.client.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;

import javax.inject.Provider;

/**
 * Dagger factory for the Room MainDatabase, built by RepositoryModule from the Application.
 */
public final class RepositoryModule_ProvideMainDatabaseFactory implements Factory<MainDatabase> {
  private final RepositoryModule module;

  /**
   * This provider supplies the Application that serves as the database's context; it is asked
   * again on each get() call.
   */
  private final Provider<Application> contextProvider;

  public RepositoryModule_ProvideMainDatabaseFactory(RepositoryModule module,
      Provider<Application> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MainDatabase get() {
    return provideMainDatabase(module, contextProvider.get());
  }

  /**
   * Static creator for the generated component; it only stores the module and the provider.
   */
  public static RepositoryModule_ProvideMainDatabaseFactory create(RepositoryModule module,
      Provider<Application> contextProvider) {
    return new RepositoryModule_ProvideMainDatabaseFactory(module, contextProvider);
  }

  public static MainDatabase provideMainDatabase(RepositoryModule instance, Application context) {
    // A null database from the module leads to a NullPointerException with this message, because
    // the binding is not nullable.
    return Preconditions.checkNotNull(instance.provideMainDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
