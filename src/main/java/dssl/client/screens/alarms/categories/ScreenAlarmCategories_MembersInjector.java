/*
 * Sets the view model factory field of a ScreenAlarmCategories through Dagger. injectMembers asks
 * the provider for a factory on each call and passes it to the static setter. The setter is
 * public, so a caller that already holds a factory can set the field without a provider.
 */
package dssl.client.screens.alarms.categories;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the screen's view model factory field from the given provider.
 */
public final class ScreenAlarmCategories_MembersInjector implements MembersInjector<ScreenAlarmCategories> {
  /**
   * A provider rather than a factory, so each injectMembers call gets whatever the provider
   * returns at that moment.
   */
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ScreenAlarmCategories_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenAlarmCategories> create(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ScreenAlarmCategories_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenAlarmCategories instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenAlarmCategories instance, ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
