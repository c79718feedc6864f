/*
 * Sets the AlarmViewModelFactory field of a ScreenAlarmContent through Dagger. injectMembers takes
 * a fresh value from the provider on every call and hands it to the static setter. The setter is
 * public, so it can be called directly with a factory already in hand.
 */
package dssl.client.screens.alarms.content;

import dagger.MembersInjector;

import dssl.client.screens.alarms.AlarmViewModelFactory;

import javax.inject.Provider;

/**
 * Fills the screen's view model factory field from the given provider.
 */
public final class ScreenAlarmContent_MembersInjector implements MembersInjector<ScreenAlarmContent> {
  /**
   * Each injectMembers call asks this provider for a factory instead of reusing one kept here.
   */
  private final Provider<AlarmViewModelFactory> viewModelFactoryProvider;

  public ScreenAlarmContent_MembersInjector(Provider<AlarmViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenAlarmContent> create(Provider<AlarmViewModelFactory> viewModelFactoryProvider) {
    return new ScreenAlarmContent_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenAlarmContent instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenAlarmContent instance, AlarmViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
