/*
 * Sets the view-model factory of a ScreenCloudRegistration screen to a
 * CloudRegistrationViewModelFactory, the concrete factory type rather than the general
 * ViewModelProvider.Factory. The flow runs from injectMembers through the provider to the static
 * setter.
 */
package dssl.client.screens.cloud;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenCloudRegistration_MembersInjector implements MembersInjector<ScreenCloudRegistration> {
  /**
   * Typed to the concrete factory, so a binding for ViewModelProvider.Factory alone cannot satisfy
   * this injector.
   */
  private final Provider<CloudRegistrationViewModelFactory> viewModelFactoryProvider;

  public ScreenCloudRegistration_MembersInjector(
      Provider<CloudRegistrationViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenCloudRegistration> create(
      Provider<CloudRegistrationViewModelFactory> viewModelFactoryProvider) {
    return new ScreenCloudRegistration_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenCloudRegistration instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenCloudRegistration instance,
      CloudRegistrationViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
