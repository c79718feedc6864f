/*
 * Sets the AlarmsViewModelFactory field of a ScreenAlarms through Dagger. injectMembers fetches a
 * factory from the provider on each call and passes it on to the public static setter. That setter
 * can also be used directly with a factory already in hand.
 */
package dssl.client.screens.alarms.list;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the screen's view model factory field from the given provider.
 */
public final class ScreenAlarms_MembersInjector implements MembersInjector<ScreenAlarms> {
  private final Provider<AlarmsViewModelFactory> viewModelFactoryProvider;

  public ScreenAlarms_MembersInjector(Provider<AlarmsViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenAlarms> create(Provider<AlarmsViewModelFactory> viewModelFactoryProvider) {
    return new ScreenAlarms_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenAlarms instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenAlarms instance, AlarmsViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
