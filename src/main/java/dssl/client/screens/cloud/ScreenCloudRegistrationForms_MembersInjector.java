/*
 * Sets the view-model factory field of a ScreenCloudRegistrationForms screen. injectMembers pulls
 * one factory from the provider per call and hands it to the static setter, which can also be used
 * on its own when a factory is already at hand.
 */
package dssl.client.screens.cloud;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenCloudRegistrationForms_MembersInjector implements MembersInjector<ScreenCloudRegistrationForms> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ScreenCloudRegistrationForms_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ScreenCloudRegistrationForms> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ScreenCloudRegistrationForms_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ScreenCloudRegistrationForms instance) {
    // Each injection calls get() again; one shared factory or one per screen depends on the
    // provider's scope.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ScreenCloudRegistrationForms instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
