/*
 * Dagger factory that builds a DaggerViewModelFactory from a multibound map of ViewModel classes
 * to their providers. The map is resolved from its provider at each get() and passed to the
 * constructor.
 */
package dssl.client.di.modules;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerViewModelFactory_Factory implements Factory<DaggerViewModelFactory> {
  /**
   * The map values stay providers, so each ViewModel is created only when requested rather than
   * when the map is built.
   */
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProvidersProvider;

  public DaggerViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProvidersProvider) {
    this.viewModelProvidersProvider = viewModelProvidersProvider;
  }

  @Override
  public DaggerViewModelFactory get() {
    // Creates a new DaggerViewModelFactory on every call.
    return newInstance(viewModelProvidersProvider.get());
  }

  public static DaggerViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProvidersProvider) {
    return new DaggerViewModelFactory_Factory(viewModelProvidersProvider);
  }

  /**
   * Passes the map straight to the constructor with no null check, unlike the module-backed
   * factories here.
   */
  public static DaggerViewModelFactory newInstance(
      Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelProviders) {
    return new DaggerViewModelFactory(viewModelProviders);
  }
}
