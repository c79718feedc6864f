/*
 * Dagger factory for the FirebaseRemoteConfig binding, which comes from
 * ApplicationModule.provideRemoteConfig. It needs no other dependencies.
 */
package dssl.client.di.modules;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideRemoteConfigFactory implements Factory<FirebaseRemoteConfig> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideRemoteConfigFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public FirebaseRemoteConfig get() {
    return provideRemoteConfig(module);
  }

  public static ApplicationModule_ProvideRemoteConfigFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideRemoteConfigFactory(module);
  }

  /**
   * The module result must be non-null, or a NullPointerException with this message is thrown.
   */
  public static FirebaseRemoteConfig provideRemoteConfig(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.provideRemoteConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
