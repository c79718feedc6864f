/*
 * Dagger factory that turns the provided Application into the Context binding through
 * ApplicationModule.bindContext. Other factories here, such as the alarms, analytics and
 * connectivity ones, receive their Context through a Provider of this type.
 */
package dssl.client.di.modules;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_BindContextFactory implements Factory<Context> {
  private final ApplicationModule module;

  private final Provider<Application> applicationProvider;

  public ApplicationModule_BindContextFactory(ApplicationModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {
    // Asks the application provider on every call; the factory caches nothing.
    return bindContext(module, applicationProvider.get());
  }

  public static ApplicationModule_BindContextFactory create(ApplicationModule module,
      Provider<Application> applicationProvider) {
    return new ApplicationModule_BindContextFactory(module, applicationProvider);
  }

  /**
   * Throws NullPointerException with this message if bindContext returns null.
   */
  public static Context bindContext(ApplicationModule instance, Application application) {
    return Preconditions.checkNotNull(instance.bindContext(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
