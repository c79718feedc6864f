/*
 * Injects the dispatching Android injector into a DaggerMultiDexApplication. The provider is held
 * from the constructor or create, and each injectMembers call asks it for a value and passes that
 * value to DaggerApplication_MembersInjector, which sets it on the instance.
 */
package dssl.client;

import dagger.MembersInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class DaggerMultiDexApplication_MembersInjector implements MembersInjector<DaggerMultiDexApplication> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  public DaggerMultiDexApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
  }

  public static MembersInjector<DaggerMultiDexApplication> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    return new DaggerMultiDexApplication_MembersInjector(androidInjectorProvider);
  }

  @Override
  public void injectMembers(DaggerMultiDexApplication instance) {
    // The provider is queried on every call, so whether injections share one injector depends on
    // the provider's scope.
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
  }
}
