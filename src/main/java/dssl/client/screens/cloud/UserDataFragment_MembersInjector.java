/*
 * Fills two fields of a UserDataFragment: the view-model factory and the Firebase Remote Config
 * instance. Each is held as its own provider and resolved only when injectMembers runs, then
 * written through a static setter that can also be called separately.
 */
package dssl.client.screens.cloud;

import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserDataFragment_MembersInjector implements MembersInjector<UserDataFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  /**
   * Resolved lazily like the factory, so the Remote Config instance is not fetched until a
   * fragment is injected.
   */
  private final Provider<FirebaseRemoteConfig> remoteConfigProvider;

  public UserDataFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  public static MembersInjector<UserDataFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    return new UserDataFragment_MembersInjector(viewModelFactoryProvider, remoteConfigProvider);
  }

  @Override
  public void injectMembers(UserDataFragment instance) {
    // The factory is set first and Remote Config second; both are written before injectMembers
    // returns, so the fragment should read neither field until injection has finished.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectRemoteConfig(instance, remoteConfigProvider.get());
  }

  public static void injectViewModelFactory(UserDataFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectRemoteConfig(UserDataFragment instance,
      FirebaseRemoteConfig remoteConfig) {
    instance.remoteConfig = remoteConfig;
  }
}
