/*
 * Supplies a WorkManager to Dagger by passing the context from its provider to the module's static
 * provideWorkManager. Each get() fetches the context and calls the module again; the factory keeps
 * nothing but the context provider.
 */
package dssl.client.di.modules;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for WorkManager. WorkManagerModule is an object with a static provider, so no
 * module instance is held.
 */
public final class WorkManagerModule_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  public WorkManagerModule_ProvideWorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    return provideWorkManager(contextProvider.get());
  }

  public static WorkManagerModule_ProvideWorkManagerFactory create(
      Provider<Context> contextProvider) {
    return new WorkManagerModule_ProvideWorkManagerFactory(contextProvider);
  }

  public static WorkManager provideWorkManager(Context context) {
    // A null result from the module throws NullPointerException with this message instead of
    // reaching the injection site.
    return Preconditions.checkNotNull(WorkManagerModule.provideWorkManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
