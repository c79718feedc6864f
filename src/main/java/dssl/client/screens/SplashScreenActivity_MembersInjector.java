/*
 * Dagger member injector for SplashScreenActivity: it fills the activity's Android injector from
 * the base-class injector, then its Connection and Settings fields, each from its own provider.
 * Providers are stored at creation and read only when injectMembers runs.
 */
package dssl.client.screens;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;

import dssl.client.network.Connection;
import dssl.client.restful.Settings;

import javax.inject.Provider;

public final class SplashScreenActivity_MembersInjector
    implements MembersInjector<SplashScreenActivity> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  private final Provider<Connection> connectionProvider;

  private final Provider<Settings> settingsProvider;

  public SplashScreenActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<Connection> connectionProvider,
      Provider<Settings> settingsProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
    this.connectionProvider = connectionProvider;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<SplashScreenActivity> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<Connection> connectionProvider,
      Provider<Settings> settingsProvider) {
    return new SplashScreenActivity_MembersInjector(
        androidInjectorProvider, connectionProvider, settingsProvider);
  }

  @Override
  public void injectMembers(SplashScreenActivity instance) {
    // The dispatching Android injector goes in first through DaggerAppCompatActivity's own
    // injector; then the connection and the settings are assigned.
    DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(
        instance, androidInjectorProvider.get());
    injectConnection(instance, connectionProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  /**
   * Static helpers let a single field be set directly with an instance the caller already holds.
   */
  public static void injectConnection(SplashScreenActivity instance, Connection connection) {
    instance.connection = connection;
  }

  public static void injectSettings(SplashScreenActivity instance, Settings settings) {
    instance.settings = settings;
  }
}
