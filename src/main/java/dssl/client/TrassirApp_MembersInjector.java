/*
 * Fills TrassirApp's injected fields from four providers. injectMembers sets the dispatching
 * Android injector through DaggerApplication_MembersInjector, then resolves the application
 * component and remote config with get. The WorkerComponent.Builder provider is stored as it is,
 * so the app can ask it for builders later.
 */
package dssl.client;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.MembersInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import dssl.client.billing.workers.WorkerComponent;
import dssl.client.di.components.ApplicationComponent;

import javax.inject.Provider;

public final class TrassirApp_MembersInjector implements MembersInjector<TrassirApp> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  /**
   * Kept as a Provider and passed on unresolved, so a builder is only requested when the app calls
   * get on it.
   */
  private final Provider<WorkerComponent.Builder> workerComponentProvider;

  private final Provider<ApplicationComponent> appComponentProvider;

  private final Provider<FirebaseRemoteConfig> remoteConfigProvider;

  public TrassirApp_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<WorkerComponent.Builder> workerComponentProvider,
      Provider<ApplicationComponent> appComponentProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
    this.workerComponentProvider = workerComponentProvider;
    this.appComponentProvider = appComponentProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  public static MembersInjector<TrassirApp> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<WorkerComponent.Builder> workerComponentProvider,
      Provider<ApplicationComponent> appComponentProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    return new TrassirApp_MembersInjector(androidInjectorProvider, workerComponentProvider, appComponentProvider, remoteConfigProvider);
  }

  @Override
  public void injectMembers(TrassirApp instance) {
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
    // Passes the provider rather than its value; no builder is requested here.
    injectWorkerComponent(instance, workerComponentProvider);
    injectAppComponent(instance, appComponentProvider.get());
    injectRemoteConfig(instance, remoteConfigProvider.get());
  }

  /**
   * Stores the provider itself, so TrassirApp.workerComponent is typed as a Provider, not as a
   * builder.
   */
  public static void injectWorkerComponent(TrassirApp instance,
      Provider<WorkerComponent.Builder> workerComponent) {
    instance.workerComponent = workerComponent;
  }

  /**
   * The direct field write requires TrassirApp.appComponent to be visible from this package and
   * not final.
   */
  public static void injectAppComponent(TrassirApp instance, ApplicationComponent appComponent) {
    instance.appComponent = appComponent;
  }

  public static void injectRemoteConfig(TrassirApp instance, FirebaseRemoteConfig remoteConfig) {
    instance.remoteConfig = remoteConfig;
  }
}
