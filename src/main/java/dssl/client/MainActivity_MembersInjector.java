/*
 * Sets MainActivity's injected fields from eleven providers held since construction. injectMembers
 * first hands the dispatching Android injector to DaggerAppCompatActivity_MembersInjector, then
 * fills each field through the matching static inject method. It calls get on every provider
 * except the Tube one, which is wrapped with DoubleCheck.lazy so that a Tube is only obtained when
 * the activity first asks for it. The static inject methods write the field directly and can be
 * called on their own without building the injector.
 */
package dssl.client;

import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.DoubleCheck;

import dssl.client.billing.BillingManager;
import dssl.client.cloud.AlarmsRepository;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Connection;
import dssl.client.network.Tube;
import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<FirebaseRemoteConfig> remoteConfigProvider;

  /**
   * Not read during injection; it is only wrapped in a Lazy, so Tube creation waits until first
   * use.
   */
  private final Provider<Tube> tubeProvider;

  private final Provider<Connection> mConnectionProvider;

  private final Provider<Cloud> mCloudProvider;

  private final Provider<CloudConnectionManager> cloudConnectionManagerProvider;

  private final Provider<SubscriptionWindow> mSubscriptionWindowProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<WorkManager> mWorkManagerProvider;

  private final Provider<AlarmsRepository> alarmsRepositoryProvider;

  /**
   * Only stores the providers; nothing is resolved until injectMembers runs.
   */
  public MainActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider, Provider<Tube> tubeProvider,
      Provider<Connection> mConnectionProvider, Provider<Cloud> mCloudProvider,
      Provider<CloudConnectionManager> cloudConnectionManagerProvider,
      Provider<SubscriptionWindow> mSubscriptionWindowProvider, Provider<Settings> mSettingsProvider,
      Provider<WorkManager> mWorkManagerProvider,
      Provider<AlarmsRepository> alarmsRepositoryProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
    this.billingManagerProvider = billingManagerProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.tubeProvider = tubeProvider;
    this.mConnectionProvider = mConnectionProvider;
    this.mCloudProvider = mCloudProvider;
    this.cloudConnectionManagerProvider = cloudConnectionManagerProvider;
    this.mSubscriptionWindowProvider = mSubscriptionWindowProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mWorkManagerProvider = mWorkManagerProvider;
    this.alarmsRepositoryProvider = alarmsRepositoryProvider;
  }

  /**
   * Static factory that does the same as the constructor, with the arguments in the same order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider, Provider<Tube> tubeProvider,
      Provider<Connection> mConnectionProvider, Provider<Cloud> mCloudProvider,
      Provider<CloudConnectionManager> cloudConnectionManagerProvider,
      Provider<SubscriptionWindow> mSubscriptionWindowProvider, Provider<Settings> mSettingsProvider,
      Provider<WorkManager> mWorkManagerProvider,
      Provider<AlarmsRepository> alarmsRepositoryProvider) {
    return new MainActivity_MembersInjector(androidInjectorProvider, billingManagerProvider, remoteConfigProvider, tubeProvider, mConnectionProvider, mCloudProvider, cloudConnectionManagerProvider, mSubscriptionWindowProvider, mSettingsProvider, mWorkManagerProvider, alarmsRepositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Sets the field declared by the base activity class first, then MainActivity's own fields in
    // the order the providers were passed.
    DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
    // Each get runs again on every injectMembers call; a provider without a scope may hand out a
    // new object each time.
    injectBillingManager(instance, billingManagerProvider.get());
    injectRemoteConfig(instance, remoteConfigProvider.get());
    // DoubleCheck.lazy returns a Lazy that calls tubeProvider.get at most once, on the first
    // Lazy.get, and returns that cached Tube afterwards.
    injectTube(instance, DoubleCheck.lazy(tubeProvider));
    injectMConnection(instance, mConnectionProvider.get());
    injectMCloud(instance, mCloudProvider.get());
    injectCloudConnectionManager(instance, cloudConnectionManagerProvider.get());
    injectMSubscriptionWindow(instance, mSubscriptionWindowProvider.get());
    injectMSettings(instance, mSettingsProvider.get());
    injectMWorkManager(instance, mWorkManagerProvider.get());
    injectAlarmsRepository(instance, alarmsRepositoryProvider.get());
  }

  /**
   * The field is written directly, so MainActivity.billingManager must be visible from this
   * package and not final.
   */
  public static void injectBillingManager(MainActivity instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }

  public static void injectRemoteConfig(MainActivity instance, FirebaseRemoteConfig remoteConfig) {
    instance.remoteConfig = remoteConfig;
  }

  /**
   * Stores the Lazy wrapper itself, not a Tube; code in MainActivity must call tube.get() to reach
   * the object.
   */
  public static void injectTube(MainActivity instance, Lazy<Tube> tube) {
    instance.tube = tube;
  }

  public static void injectMConnection(MainActivity instance, Connection mConnection) {
    instance.mConnection = mConnection;
  }

  public static void injectMCloud(MainActivity instance, Cloud mCloud) {
    instance.mCloud = mCloud;
  }

  public static void injectCloudConnectionManager(MainActivity instance,
      CloudConnectionManager cloudConnectionManager) {
    instance.cloudConnectionManager = cloudConnectionManager;
  }

  public static void injectMSubscriptionWindow(MainActivity instance,
      SubscriptionWindow mSubscriptionWindow) {
    instance.mSubscriptionWindow = mSubscriptionWindow;
  }

  public static void injectMSettings(MainActivity instance, Settings mSettings) {
    instance.mSettings = mSettings;
  }

  public static void injectMWorkManager(MainActivity instance, WorkManager mWorkManager) {
    instance.mWorkManager = mWorkManager;
  }

  /**
   * Like the other inject methods, this does a plain field write with no null check, so a provider
   * returning null leaves the field null.
   */
  public static void injectAlarmsRepository(MainActivity instance,
      AlarmsRepository alarmsRepository) {
    instance.alarmsRepository = alarmsRepository;
  }
}
