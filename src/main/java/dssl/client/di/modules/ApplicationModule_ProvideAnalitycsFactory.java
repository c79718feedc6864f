/*
 * Dagger factory that builds the FirebaseAnalytics binding by passing the provided Context to
 * ApplicationModule.provideAnalitycs. The result is checked against null before it is returned.
 */
package dssl.client.di.modules;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAnalitycsFactory implements Factory<FirebaseAnalytics> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideAnalitycsFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    // Fetches a fresh Context from the provider on each call and delegates to the static helper.
    return provideAnalitycs(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideAnalitycsFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideAnalitycsFactory(module, contextProvider);
  }

  public static FirebaseAnalytics provideAnalitycs(ApplicationModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideAnalitycs(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
