/*
 * Sets the view-model factory field of an AccountTypeFragment. injectMembers asks the provider for
 * a factory on each call and passes it to the static setter, which other injection code can also
 * call directly with a factory it already holds.
 */
package dssl.client.screens.cloud;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountTypeFragment_MembersInjector implements MembersInjector<AccountTypeFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public AccountTypeFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<AccountTypeFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new AccountTypeFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(AccountTypeFragment instance) {
    // A new get() runs for every injection, so whether fragments share one factory depends on how
    // the provider is scoped.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      AccountTypeFragment instance, ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
