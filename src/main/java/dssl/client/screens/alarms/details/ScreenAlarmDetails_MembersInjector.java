/*
 * Sets the AlarmViewModelFactory field of a ScreenAlarmDetails through Dagger. injectMembers asks
 * the provider for a factory on every call and passes it to the static setter. The setter is
 * public and can also be called directly with an existing factory.
 */
package dssl.client.screens.alarms.details;

import dagger.MembersInjector;

import dssl.client.screens.alarms.AlarmViewModelFactory;

import javax.inject.Provider;

/**
 * Fills the screen's view model factory field from the given provider.
 */
public final class ScreenAlarmDetails_MembersInjector implements MembersInjector<ScreenAlarmDetails> {
  /**
   * Each injectMembers call asks this provider for a factory rather than caching one.
   */
  private final Provider<AlarmViewModelFactory> viewModelFactoryProvider;

  public ScreenAlarmDetails_MembersInjector(Provider<AlarmViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenAlarmDetails> create(Provider<AlarmViewModelFactory> viewModelFactoryProvider) {
    return new ScreenAlarmDetails_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenAlarmDetails instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenAlarmDetails instance, AlarmViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
