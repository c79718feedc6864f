/*
 * Builds and holds the application's object graph with the Dagger library. One component owns a
 * provider for each binding, wires them once in initialize, and hands out instances through the
 * getters and inject methods that ApplicationComponent declares. Bindings wrapped in DoubleCheck
 * are created on their first get() and reused after that; unwrapped providers go back to their
 * factory on every call. Cloud, DeviceFactory and ServerRepository depend on one another in a
 * cycle, so they start as DelegateFactory placeholders whose delegates are set later in
 * initialize. Inner subcomponents for activities, BillingScreen and workers read the parent's
 * providers, so singletons such as Cloud are shared across all of them.
 */
package dssl.client.di.components;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import dssl.client.MainActivity;
import dssl.client.MainActivity_MembersInjector;
import dssl.client.TrassirApp;
import dssl.client.TrassirApp_MembersInjector;
import dssl.client.billing.BillingDoorway_Factory;
import dssl.client.billing.BillingInteractor;
import dssl.client.billing.BillingInteractor_Factory;
import dssl.client.billing.BillingManager;
import dssl.client.billing.BillingPresenter;
import dssl.client.billing.BillingPresenter_Factory;
import dssl.client.billing.BillingScreen;
import dssl.client.billing.BillingScreen_MembersInjector;
import dssl.client.billing.workers.ChildWorkerFactory;
import dssl.client.billing.workers.FactoryOfWorkerFactories;
import dssl.client.billing.workers.PurchaseConfirmationWorker;
import dssl.client.billing.workers.PurchaseConfirmationWorker_AssistedFactory;
import dssl.client.billing.workers.PurchaseConfirmationWorker_AssistedFactory_Factory;
import dssl.client.billing.workers.RemoveUnconfirmedPurchasesWorker;
import dssl.client.billing.workers.RemoveUnconfirmedPurchasesWorker_AssistedFactory;
import dssl.client.billing.workers.RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory;
import dssl.client.billing.workers.SaveUnconfirmedPurchasesWorker;
import dssl.client.billing.workers.SaveUnconfirmedPurchasesWorker_AssistedFactory;
import dssl.client.billing.workers.SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory;
import dssl.client.billing.workers.WorkerComponent;
import dssl.client.camera.setup.HotspotManager;
import dssl.client.cloud.AlarmGate;
import dssl.client.cloud.AlarmGate_Factory;
import dssl.client.cloud.AlarmsRepository;
import dssl.client.cloud.AlarmsRepository_Factory;
import dssl.client.cloud.AuthorizedSession;
import dssl.client.cloud.AuthorizedSession_Factory;
import dssl.client.cloud.PushRecipientRegistry;
import dssl.client.cloud.PushRecipientRegistry_Factory;
import dssl.client.cloud.RevokePushRecipientWorker;
import dssl.client.cloud.RevokePushRecipientWorker_AssistedFactory_Factory;
import dssl.client.cloud.UpdatePushRecipientWorker;
import dssl.client.cloud.UpdatePushRecipientWorker_AssistedFactory;
import dssl.client.cloud.UpdatePushRecipientWorker_AssistedFactory_Factory;
import dssl.client.cloud.export.ArchiveExportManager;
import dssl.client.cloud.export.ArchiveExportManager_Factory;
import dssl.client.cloud.export.ArchiveExportWorker;
import dssl.client.cloud.export.ArchiveExportWorker_AssistedFactory;
import dssl.client.cloud.export.ArchiveExportWorker_AssistedFactory_Factory;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker_AssistedFactory;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker_AssistedFactory_Factory;
import dssl.client.cloud.workers.UpdateAlarmStatus;
import dssl.client.cloud.workers.UpdateAlarmStatus_AssistedFactory;
import dssl.client.cloud.workers.UpdateAlarmStatus_AssistedFactory_Factory;
import dssl.client.data.CameraRepository;
import dssl.client.data.CameraRepository_Factory;
import dssl.client.data.CloudUserRepository;
import dssl.client.data.CloudUserRepository_Factory;
import dssl.client.data.ServerRepository;
import dssl.client.data.ServerRepository_Factory;
import dssl.client.data.TemplateRepository;
import dssl.client.data.TemplateRepository_Factory;
import dssl.client.db.AlarmsDatabase;
import dssl.client.db.MainDatabase;
import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.ChannelStatisticsDao;
import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.PurchaseDao;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateDao;
import dssl.client.di.modules.ActivityBindingsModule_ConfirmationActivity;
import dssl.client.di.modules.ActivityBindingsModule_MainActivity;
import dssl.client.di.modules.ActivityBindingsModule_SplashActivity;
import dssl.client.di.modules.AlarmsModule;
import dssl.client.di.modules.AlarmsModule_ProvideAlarmDatabaseFactory;
import dssl.client.di.modules.ApiModule;
import dssl.client.di.modules.ApiModule_ProvideLocalThumbnailApiFactory;
import dssl.client.di.modules.ApiModule_ProvideRemoteThumbnailApiFactory;
import dssl.client.di.modules.ApplicationModule;
import dssl.client.di.modules.ApplicationModule_BindContextFactory;
import dssl.client.di.modules.ApplicationModule_ProvideAnalitycsFactory;
import dssl.client.di.modules.ApplicationModule_ProvideRemoteConfigFactory;
import dssl.client.di.modules.BillingModule;
import dssl.client.di.modules.BillingModule_ProvideBillingManagerFactory;
import dssl.client.di.modules.ConnectionModule;
import dssl.client.di.modules.ConnectionModule_ProvideCCMFactory;
import dssl.client.di.modules.ConnectionModule_ProvideConnectionFactory;
import dssl.client.di.modules.ConnectionModule_ProvideConnectivityManagerFactory;
import dssl.client.di.modules.DaggerViewModelFactory;
import dssl.client.di.modules.FragmentBindingModule_BillingScreen;
import dssl.client.di.modules.RepositoryModule;
import dssl.client.di.modules.RepositoryModule_ProvideCameraDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideChannelStatisticsDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideChannelsDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideCloudUsersDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideMainDatabaseFactory;
import dssl.client.di.modules.RepositoryModule_ProvidePurchaseDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideServersDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideTemplateChannelsDaoFactory;
import dssl.client.di.modules.RepositoryModule_ProvideTemplatesDaoFactory;
import dssl.client.di.modules.SettingsModule;
import dssl.client.di.modules.SettingsModule_ProvideSharedPreferencesFactory;
import dssl.client.di.modules.WorkManagerModule_ProvideWorkManagerFactory;
import dssl.client.dialogs.EnableTrialDialog;
import dssl.client.dialogs.EnableTrialDialog_MembersInjector;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.SubscriptionWindow_Factory;
import dssl.client.network.Connection;
import dssl.client.network.Tube;
import dssl.client.network.Tube_Factory;
import dssl.client.restful.Cloud;
import dssl.client.restful.Cloud_Factory;
import dssl.client.restful.DeviceFactory;
import dssl.client.restful.DeviceFactory_Factory;
import dssl.client.restful.Settings;
import dssl.client.restful.Settings_Factory;
import dssl.client.restful.ThumbnailApi;
import dssl.client.screens.ScreenVideo2;
import dssl.client.screens.ScreenVideo2_MembersInjector;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.ScreenVideoPager_MembersInjector;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.SplashScreenActivity_MembersInjector;
import dssl.client.screens.alarms.AlarmViewModelFactory;
import dssl.client.screens.alarms.categories.AlarmCategoriesViewModel;
import dssl.client.screens.alarms.categories.AlarmCategoriesViewModel_Factory;
import dssl.client.screens.alarms.categories.ScreenAlarmCategories;
import dssl.client.screens.alarms.categories.ScreenAlarmCategories_MembersInjector;
import dssl.client.screens.alarms.content.ScreenAlarmContent;
import dssl.client.screens.alarms.content.ScreenAlarmContent_MembersInjector;
import dssl.client.screens.alarms.details.ScreenAlarmDetails;
import dssl.client.screens.alarms.details.ScreenAlarmDetails_MembersInjector;
import dssl.client.screens.alarms.list.AlarmsViewModelFactory;
import dssl.client.screens.alarms.list.ScreenAlarms;
import dssl.client.screens.alarms.list.ScreenAlarms_MembersInjector;
import dssl.client.screens.cloud.AccountTypeFragment;
import dssl.client.screens.cloud.AccountTypeFragment_MembersInjector;
import dssl.client.screens.cloud.CloudRegistrationFormsViewModel;
import dssl.client.screens.cloud.CloudRegistrationFormsViewModel_Factory;
import dssl.client.screens.cloud.CloudRegistrationViewModelFactory;
import dssl.client.screens.cloud.ScreenCloudRegistration;
import dssl.client.screens.cloud.ScreenCloudRegistrationForms;
import dssl.client.screens.cloud.ScreenCloudRegistrationForms_MembersInjector;
import dssl.client.screens.cloud.ScreenCloudRegistration_MembersInjector;
import dssl.client.screens.cloud.UserDataFragment;
import dssl.client.screens.cloud.UserDataFragment_MembersInjector;
import dssl.client.screens.cloud.confirmation.ConfirmationActivity;
import dssl.client.screens.cloud.confirmation.ConfirmationActivity_MembersInjector;
import dssl.client.screens.cloud.confirmation.ConfirmationModule_ProvideConfirmationUriFactory;
import dssl.client.screens.cloud.confirmation.ConfirmationViewModel;
import dssl.client.screens.cloud.confirmation.ConfirmationViewModel_Factory;
import dssl.client.screens.setup.AddCameraWorker;
import dssl.client.screens.setup.AddCameraWorker_AssistedFactory;
import dssl.client.screens.setup.AddCameraWorker_AssistedFactory_Factory;
import dssl.client.screens.setup.EditCameraWorker;
import dssl.client.screens.setup.EditCameraWorker_AssistedFactory;
import dssl.client.screens.setup.EditCameraWorker_AssistedFactory_Factory;
import dssl.client.screens.setup.ScreenAddManually;
import dssl.client.screens.setup.ScreenAddManually_MembersInjector;
import dssl.client.screens.setup.ScreenCameraAdded;
import dssl.client.screens.setup.ScreenCameraAdded_MembersInjector;
import dssl.client.screens.setup.hotspot.CameraModelController;
import dssl.client.screens.setup.hotspot.CameraModelController_Factory;
import dssl.client.screens.setup.hotspot.ScreenCameraModelSelection;
import dssl.client.screens.setup.hotspot.ScreenCameraModelSelection_MembersInjector;
import dssl.client.screens.setup.hotspot.ScreenHotspotSetupProgress;
import dssl.client.screens.setup.hotspot.ScreenHotspotSetupProgress_MembersInjector;
import dssl.client.screens.setup.hotspot.ScreenQrHint;
import dssl.client.screens.setup.hotspot.ScreenQrHint_MembersInjector;
import dssl.client.services.SurveyNotificationWorker;
import dssl.client.services.SurveyNotificationWorker_AssistedFactory;
import dssl.client.services.SurveyNotificationWorker_AssistedFactory_Factory;
import dssl.client.util.CloudConnectionManager;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

/**
 * Implements ApplicationComponent and can only be obtained through builder(), because the
 * constructor is private. The rawtypes suppression covers the raw Provider casts used to put
 * providers of differing types into the multibinding maps below.
 */
@SuppressWarnings("rawtypes")
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Factory providers for the three activity subcomponents. Each get() returns a new, stateless
   * factory object. These three providers fill the class-keyed map that DispatchingAndroidInjector
   * reads.
   */
  private Provider<ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent.Factory> splashScreenActivitySubcomponentFactoryProvider;

  private Provider<ActivityBindingsModule_MainActivity.MainActivitySubcomponent.Factory> mainActivitySubcomponentFactoryProvider;

  private Provider<ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent.Factory> confirmationActivitySubcomponentFactoryProvider;

  /**
   * This provider is not wrapped in DoubleCheck. Each lookup in a view-model map therefore goes
   * back to the factory instead of reusing an earlier view model.
   */
  private Provider<AlarmCategoriesViewModel> alarmCategoriesViewModelProvider;

  /**
   * Injected into TrassirApp as a Provider. Each get() yields a new builder, and each built
   * WorkerComponentImpl holds its own assisted-factory providers over this component's singletons.
   */
  private Provider<WorkerComponent.Builder> workerComponentBuilderProvider;

  private Provider<FirebaseRemoteConfig> provideRemoteConfigProvider;

  /**
   * Wraps the Application passed to the builder and returns that same object on each get(). The
   * main database and the context binding read it.
   */
  private Provider<Application> applicationProvider;

  private Provider<MainDatabase> provideMainDatabaseProvider;

  private Provider<CloudUsersDao> provideCloudUsersDaoProvider;

  private Provider<ServersDao> provideServersDaoProvider;

  private Provider<ChannelsDao> provideChannelsDaoProvider;

  private Provider<CloudServerOfflineCapabilitiesDao> provideCloudServerOfflineCapabilitiesDaoProvider;

  private Provider<TemplateDao> provideTemplatesDaoProvider;

  private Provider<TemplateChannelsDao> provideTemplateChannelsDaoProvider;

  /**
   * Unscoped, so each consumer's get() calls the module's bindContext again. getContext() does not
   * use this provider; it calls the same static method directly.
   */
  private Provider<Context> bindContextProvider;

  private Provider<Connection> provideConnectionProvider;

  private Provider<SubscriptionWindow> subscriptionWindowProvider;

  /**
   * The shared-preferences and WorkManager providers are unscoped: no caching happens at this
   * level, and each get() calls the module method again.
   */
  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  private Provider<WorkManager> provideWorkManagerProvider;

  private Provider<PushRecipientRegistry> pushRecipientRegistryProvider;

  /**
   * Starts as a DelegateFactory placeholder and only receives its memoizing delegate partway
   * through initialize. A get() made before that delegate is set fails.
   */
  private Provider<Cloud> cloudProvider;

  private Provider<ConnectivityManager> provideConnectivityManagerProvider;

  private Provider<Tube> tubeProvider;

  /**
   * DeviceFactory and ServerRepository are also placeholders, because Cloud captures them before
   * their own dependencies exist (Tube needs Cloud). Neither delegate is wrapped in DoubleCheck,
   * so each get() through them goes back to the factory.
   */
  private Provider<DeviceFactory> deviceFactoryProvider;

  private Provider<ServerRepository> serverRepositoryProvider;

  private Provider<CameraPlaceholdersDao> provideCameraDaoProvider;

  private Provider<ChannelStatisticsDao> provideChannelStatisticsDaoProvider;

  /**
   * CameraRepository and CloudUserRepository are unscoped factories over memoized DAOs. Several
   * repository objects may therefore coexist while all of them share the same DAO instances.
   */
  private Provider<CameraRepository> cameraRepositoryProvider;

  private Provider<CloudUserRepository> cloudUserRepositoryProvider;

  private Provider<CloudConnectionManager> provideCCMProvider;

  private Provider<TemplateRepository> templateRepositoryProvider;

  private Provider<FirebaseAnalytics> provideAnalitycsProvider;

  /**
   * Settings is memoized. getSettings() and getSettingsProvider() both go through this one
   * provider and so see the same instance.
   */
  private Provider<Settings> settingsProvider;

  /**
   * AuthorizedSession captures the Cloud placeholder rather than a Cloud value. This lets it be
   * wired before Cloud's delegate exists.
   */
  private Provider<AuthorizedSession> authorizedSessionProvider;

  private Provider<AlarmGate> alarmGateProvider;

  private Provider<AlarmsDatabase> provideAlarmDatabaseProvider;

  private Provider<AlarmsRepository> alarmsRepositoryProvider;

  private Provider<ArchiveExportManager> archiveExportManagerProvider;

  /**
   * The local and remote thumbnail APIs share the type ThumbnailApi. They are kept apart only by
   * which field and getter is used.
   */
  private Provider<ThumbnailApi> provideLocalThumbnailApiProvider;

  private Provider<ThumbnailApi> provideRemoteThumbnailApiProvider;

  private Provider<CameraModelController> cameraModelControllerProvider;

  private Provider<BillingManager> provideBillingManagerProvider;

  /**
   * Only the worker component reads the purchase DAO. Both unconfirmed-purchase workers share this
   * single memoized instance.
   */
  private Provider<PurchaseDao> providePurchaseDaoProvider;

  /**
   * Kept next to the Application so that getContext() can call bindContext directly. The providers
   * capture the module and the Application through initialize instead.
   */
  private final ApplicationModule applicationModule;

  private final Application application;

  /**
   * Only Builder.build() calls this constructor, passing freshly constructed modules. No
   * provider's get() may run before initialize returns, because the placeholder providers receive
   * their delegates partway through it.
   */
  private DaggerApplicationComponent(ApplicationModule applicationModuleParam,
      ConnectionModule connectionModuleParam, RepositoryModule repositoryModuleParam,
      BillingModule billingModuleParam, SettingsModule settingsModuleParam,
      AlarmsModule alarmsModuleParam, ApiModule apiModuleParam,
      Application applicationParam) {
    this.application = applicationParam;
    this.applicationModule = applicationModuleParam;
    initialize(applicationModuleParam, connectionModuleParam, repositoryModuleParam, billingModuleParam, settingsModuleParam, alarmsModuleParam, apiModuleParam, applicationParam);
  }

  /**
   * Entry point for creating the component. The caller must supply the Application before calling
   * build().
   */
  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Builds the class-keyed map of activity injector factories used by the app-level
   * DispatchingAndroidInjector. It holds three entries (SplashScreenActivity, MainActivity,
   * ConfirmationActivity), and 3 is also the expected size. BillingScreen has no factory in this
   * map.
   */
  @SuppressWarnings("unchecked")
  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(
      ) {
    return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(3).put(SplashScreenActivity.class, (Provider) splashScreenActivitySubcomponentFactoryProvider).put(MainActivity.class, (Provider) mainActivitySubcomponentFactoryProvider).put(ConfirmationActivity.class, (Provider) confirmationActivitySubcomponentFactoryProvider).build();
  }

  /**
   * A new DispatchingAndroidInjector is built on each call. The second argument is an empty map,
   * so no injector factories are keyed by class-name string.
   */
  private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
    return DispatchingAndroidInjector_Factory.<Object>newInstance(getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), Collections.emptyMap());
  }

  /**
   * View-model map for the app-level DaggerViewModelFactory.
   * CloudRegistrationFormsViewModel_Factory.create() is called inline with no arguments, so that
   * view model draws no dependencies from this graph.
   */
  private Map<Class<? extends ViewModel>, Provider<ViewModel>> getMapOfClassOfAndProviderOfViewModel(
      ) {
    return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(2).put(AlarmCategoriesViewModel.class, (Provider) alarmCategoriesViewModelProvider).put(CloudRegistrationFormsViewModel.class, (Provider) CloudRegistrationFormsViewModel_Factory.create()).build();
  }

  /**
   * Each call builds a new factory over a freshly built map. Fragments given these factories share
   * only the underlying providers.
   */
  private DaggerViewModelFactory getDaggerViewModelFactory() {
    return new DaggerViewModelFactory(getMapOfClassOfAndProviderOfViewModel());
  }

  /**
   * ScreenAlarmContent and ScreenAlarmDetails each receive a new one of these. The repository is
   * passed as a Provider rather than an instance, so the factory decides when the memoized
   * AlarmsRepository is resolved.
   */
  private AlarmViewModelFactory getAlarmViewModelFactory() {
    return new AlarmViewModelFactory(alarmsRepositoryProvider);
  }

  /**
   * Same shape as getAlarmViewModelFactory, but used for ScreenAlarms.
   */
  private AlarmsViewModelFactory getAlarmsViewModelFactory() {
    return new AlarmsViewModelFactory(alarmsRepositoryProvider);
  }

  /**
   * Passes the Cloud provider itself, so Cloud is resolved by the factory later rather than at
   * injection time.
   */
  private CloudRegistrationViewModelFactory getCloudRegistrationViewModelFactory() {
    return new CloudRegistrationViewModelFactory(cloudProvider);
  }

  /**
   * Resolves WorkManager from the context on each call and bypasses provideWorkManagerProvider.
   * The setup screens and MainActivity get their WorkManager this way.
   */
  private WorkManager getWorkManager() {
    return WorkManagerModule_ProvideWorkManagerFactory.provideWorkManager(getContext());
  }

  /**
   * Builds a new CameraRepository on each call from the memoized DAOs. Each video screen therefore
   * holds its own repository object over shared DAOs.
   */
  private CameraRepository getCameraRepository() {
    return new CameraRepository(provideCameraDaoProvider.get(), provideChannelsDaoProvider.get(), provideChannelStatisticsDaoProvider.get());
  }

  /**
   * Wires every provider without calling get() on any of them, so no object is created here. Order
   * matters: a provider must exist before another factory captures it. That is why Cloud,
   * DeviceFactory and ServerRepository start as placeholders and have their delegates set only
   * after the providers they need exist.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ApplicationModule applicationModuleParam,
      final ConnectionModule connectionModuleParam, final RepositoryModule repositoryModuleParam,
      final BillingModule billingModuleParam, final SettingsModule settingsModuleParam,
      final AlarmsModule alarmsModuleParam, final ApiModule apiModuleParam,
      final Application applicationParam) {
    // The subcomponent factories are inner classes, so each one they create can reach this
    // component's providers.
    this.splashScreenActivitySubcomponentFactoryProvider = new Provider<ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent.Factory>() {
      @Override
      public ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent.Factory get() {
        return new SplashScreenActivitySubcomponentFactory();
      }
    };
    this.mainActivitySubcomponentFactoryProvider = new Provider<ActivityBindingsModule_MainActivity.MainActivitySubcomponent.Factory>() {
      @Override
      public ActivityBindingsModule_MainActivity.MainActivitySubcomponent.Factory get() {
        return new MainActivitySubcomponentFactory();
      }
    };
    this.confirmationActivitySubcomponentFactoryProvider = new Provider<ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent.Factory>() {
      @Override
      public ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent.Factory get() {
        return new ConfirmationActivitySubcomponentFactory();
      }
    };
    // Each get() builds a new WorkerComponentBuilder. TrassirApp holds the provider and chooses
    // when to call it.
    this.workerComponentBuilderProvider = new Provider<WorkerComponent.Builder>() {
      @Override
      public WorkerComponent.Builder get() {
        return new WorkerComponentBuilder();
      }
    };
    // DoubleCheck memoizes: the module method runs on the first get(), and every later get()
    // returns that same object for the life of this component.
    this.provideRemoteConfigProvider = DoubleCheck.provider(ApplicationModule_ProvideRemoteConfigFactory.create(applicationModuleParam));
    this.applicationProvider = InstanceFactory.create(applicationParam);
    // One MainDatabase for the whole component. Every DAO provider below reads it, and each DAO is
    // itself memoized, so each DAO type is obtained from the database once.
    this.provideMainDatabaseProvider = DoubleCheck.provider(RepositoryModule_ProvideMainDatabaseFactory.create(repositoryModuleParam, applicationProvider));
    this.provideCloudUsersDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideCloudUsersDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideServersDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideServersDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideChannelsDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideChannelsDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideCloudServerOfflineCapabilitiesDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideCloudServerOfflineCapabilitiesDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideTemplatesDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideTemplatesDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideTemplateChannelsDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideTemplateChannelsDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    // Not memoized, unlike most bindings here. Each get() calls bindContext again with the same
    // module and Application.
    this.bindContextProvider = ApplicationModule_BindContextFactory.create(applicationModuleParam, applicationProvider);
    this.provideConnectionProvider = DoubleCheck.provider(ConnectionModule_ProvideConnectionFactory.create(connectionModuleParam));
    this.subscriptionWindowProvider = DoubleCheck.provider(SubscriptionWindow_Factory.create());
    this.provideSharedPreferencesProvider = SettingsModule_ProvideSharedPreferencesFactory.create(settingsModuleParam, bindContextProvider);
    this.provideWorkManagerProvider = WorkManagerModule_ProvideWorkManagerFactory.create(bindContextProvider);
    // PushRecipientRegistry is memoized even though the preference and WorkManager providers it
    // captures are not.
    this.pushRecipientRegistryProvider = DoubleCheck.provider(PushRecipientRegistry_Factory.create(provideSharedPreferencesProvider, provideWorkManagerProvider));
    // DeviceFactory and ServerRepository placeholders. Cloud captures them when its delegate is
    // set, yet their real delegates need Tube, which itself needs Cloud. Their delegates are
    // therefore set only after Tube is wired.
    this.deviceFactoryProvider = new DelegateFactory<DeviceFactory>();
    this.serverRepositoryProvider = new DelegateFactory<ServerRepository>();
    this.provideCameraDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideCameraDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    this.provideChannelStatisticsDaoProvider = DoubleCheck.provider(RepositoryModule_ProvideChannelStatisticsDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
    // CameraRepository is unscoped while its three DAOs are memoized. Cloud and Settings each
    // capture this provider.
    this.cameraRepositoryProvider = CameraRepository_Factory.create(provideCameraDaoProvider, provideChannelsDaoProvider, provideChannelStatisticsDaoProvider);
    this.cloudUserRepositoryProvider = CloudUserRepository_Factory.create(provideCloudUsersDaoProvider);
    // Cloud placeholder, created before AuthorizedSession and AlarmsRepository because both depend
    // on Cloud, and Cloud in turn depends on AlarmsRepository. The chain Cloud -> AlarmsRepository
    // -> AlarmGate -> AuthorizedSession -> Cloud closes a loop that only a placeholder can break.
    this.cloudProvider = new DelegateFactory<Cloud>();
    this.authorizedSessionProvider = DoubleCheck.provider(AuthorizedSession_Factory.create(cloudProvider));
    this.alarmGateProvider = AlarmGate_Factory.create(authorizedSessionProvider);
    this.provideAlarmDatabaseProvider = DoubleCheck.provider(AlarmsModule_ProvideAlarmDatabaseFactory.create(alarmsModuleParam, bindContextProvider));
    // AlarmsRepository is memoized and captures the Cloud placeholder. This works only because
    // nothing calls get() before the next statement sets Cloud's delegate.
    this.alarmsRepositoryProvider = DoubleCheck.provider(AlarmsRepository_Factory.create(alarmGateProvider, provideAlarmDatabaseProvider, provideWorkManagerProvider, provideSharedPreferencesProvider, cloudProvider));
    // Sets the real, memoized Cloud, built from eight dependencies. Three of them (device factory,
    // server repository, alarms repository) are placeholders or reach Cloud through one. A
    // DelegateFactory accepts setDelegate only once.
    DelegateFactory.setDelegate(cloudProvider, DoubleCheck.provider(Cloud_Factory.create(bindContextProvider, provideConnectionProvider, pushRecipientRegistryProvider, deviceFactoryProvider, serverRepositoryProvider, cameraRepositoryProvider, cloudUserRepositoryProvider, alarmsRepositoryProvider)));
    this.provideConnectivityManagerProvider = ConnectionModule_ProvideConnectivityManagerFactory.create(connectionModuleParam, bindContextProvider);
    // Tube is memoized and depends on Cloud. This is why DeviceFactory, which needs Tube, could
    // not be completed before Cloud's delegate existed.
    this.tubeProvider = DoubleCheck.provider(Tube_Factory.create(cloudProvider, provideConnectivityManagerProvider));
    // Completes the DeviceFactory placeholder. The delegate is not memoized, so each consumer that
    // calls get() through it receives its own DeviceFactory.
    DelegateFactory.setDelegate(deviceFactoryProvider, DeviceFactory_Factory.create(provideConnectionProvider, subscriptionWindowProvider, tubeProvider));
    // ServerRepository's delegate is set after DeviceFactory's, since it captures that provider.
    // It too is unmemoized, and getServerRepository() builds its own copy without using it.
    DelegateFactory.setDelegate(serverRepositoryProvider, ServerRepository_Factory.create(provideCloudUsersDaoProvider, provideServersDaoProvider, provideChannelsDaoProvider, provideCloudServerOfflineCapabilitiesDaoProvider, deviceFactoryProvider));
    // The memoized connection manager captures the three cyclic providers. At this point their
    // delegates are all set, although only the providers, not their values, are needed yet.
    this.provideCCMProvider = DoubleCheck.provider(ConnectionModule_ProvideCCMFactory.create(connectionModuleParam, bindContextProvider, serverRepositoryProvider, cloudProvider, deviceFactoryProvider));
    this.templateRepositoryProvider = TemplateRepository_Factory.create(provideTemplatesDaoProvider, provideTemplateChannelsDaoProvider);
    this.provideAnalitycsProvider = DoubleCheck.provider(ApplicationModule_ProvideAnalitycsFactory.create(applicationModuleParam, bindContextProvider));
    // Settings is memoized and gathers nine dependencies, among them the Cloud, connection-manager
    // and device-factory providers wired above.
    this.settingsProvider = DoubleCheck.provider(Settings_Factory.create(bindContextProvider, cloudProvider, provideConnectionProvider, provideCCMProvider, serverRepositoryProvider, cameraRepositoryProvider, templateRepositoryProvider, deviceFactoryProvider, provideAnalitycsProvider));
    // The archive export manager is memoized and shares Tube and Cloud with the rest of the graph.
    this.archiveExportManagerProvider = DoubleCheck.provider(ArchiveExportManager_Factory.create(provideWorkManagerProvider, cloudProvider, tubeProvider));
    this.provideLocalThumbnailApiProvider = DoubleCheck.provider(ApiModule_ProvideLocalThumbnailApiFactory.create(apiModuleParam));
    this.provideRemoteThumbnailApiProvider = DoubleCheck.provider(ApiModule_ProvideRemoteThumbnailApiFactory.create(apiModuleParam));
    // Unscoped, so each view-model lookup goes back to the factory. The AlarmsRepository it reads
    // is still the memoized one.
    this.alarmCategoriesViewModelProvider = AlarmCategoriesViewModel_Factory.create(alarmsRepositoryProvider);
    this.cameraModelControllerProvider = DoubleCheck.provider(CameraModelController_Factory.create(bindContextProvider));
    // BillingManager is memoized, so MainActivity and every BillingScreen share one instance.
    this.provideBillingManagerProvider = DoubleCheck.provider(BillingModule_ProvideBillingManagerFactory.create(billingModuleParam, cloudProvider, provideWorkManagerProvider));
    // Wired last. Only the worker component reads this provider.
    this.providePurchaseDaoProvider = DoubleCheck.provider(RepositoryModule_ProvidePurchaseDaoFactory.create(repositoryModuleParam, provideMainDatabaseProvider));
  }

  @Override
  public void inject(TrassirApp trassirApp) {
    injectTrassirApp(trassirApp);
  }

  /**
   * Returns the memoized database, the same one that every DAO provider reads.
   */
  @Override
  public MainDatabase getDatabase() {
    return provideMainDatabaseProvider.get();
  }

  /**
   * Builds a new ServerRepository per call instead of using serverRepositoryProvider. The DAOs are
   * shared singletons, but the DeviceFactory is a fresh one from getDeviceFactory().
   */
  @Override
  public ServerRepository getServerRepository() {
    return new ServerRepository(provideCloudUsersDaoProvider.get(), provideServersDaoProvider.get(), provideChannelsDaoProvider.get(), provideCloudServerOfflineCapabilitiesDaoProvider.get(), getDeviceFactory());
  }

  /**
   * Also builds a new repository per call, over the memoized template DAOs.
   */
  @Override
  public TemplateRepository getTemplateRepository() {
    return new TemplateRepository(provideTemplatesDaoProvider.get(), provideTemplateChannelsDaoProvider.get());
  }

  @Override
  public CloudConnectionManager getCloudConnectionManager() {
    return provideCCMProvider.get();
  }

  /**
   * Builds a new DeviceFactory per call. Tube is passed as a Lazy over the memoized provider, so
   * Tube, and Cloud through it, is resolved only when the factory first asks, and that resolution
   * always yields the component's single Tube.
   */
  @Override
  public DeviceFactory getDeviceFactory() {
    return new DeviceFactory(provideConnectionProvider.get(), subscriptionWindowProvider.get(), DoubleCheck.lazy(tubeProvider));
  }

  @Override
  public Settings getSettings() {
    return settingsProvider.get();
  }

  @Override
  public Connection getConnection() {
    return provideConnectionProvider.get();
  }

  /**
   * Calls the module method directly with the stored module and Application; it does not go
   * through bindContextProvider.
   */
  @Override
  public Context getContext() {
    return ApplicationModule_BindContextFactory.bindContext(applicationModule, application);
  }

  @Override
  public Cloud getCloud() {
    return cloudProvider.get();
  }

  @Override
  public ArchiveExportManager getArchiveExportManager() {
    return archiveExportManagerProvider.get();
  }

  /**
   * Returns the memoized provider itself, so callers can defer building Settings until their first
   * get(). Every later get() returns the same Settings.
   */
  @Override
  public Provider<Settings> getSettingsProvider() {
    return settingsProvider;
  }

  @Override
  public ThumbnailApi getLocalThumbnailApi() {
    return provideLocalThumbnailApiProvider.get();
  }

  @Override
  public ThumbnailApi getRemoteThumbnailApi() {
    return provideRemoteThumbnailApiProvider.get();
  }

  /**
   * Each public inject method hands off to a private helper that sets the target's fields and
   * returns the target; the return value is ignored here.
   */
  @Override
  public void inject(ScreenAlarmCategories screenAlarmCategories) {
    injectScreenAlarmCategories(screenAlarmCategories);
  }

  @Override
  public void inject(ScreenAlarmContent screenAlarmContent) {
    injectScreenAlarmContent(screenAlarmContent);
  }

  @Override
  public void inject(ScreenAlarms screenAlarms) {
    injectScreenAlarms(screenAlarms);
  }

  @Override
  public void inject(ScreenAlarmDetails screenAlarmDetails) {
    injectScreenAlarmDetails(screenAlarmDetails);
  }

  @Override
  public void inject(ScreenCloudRegistrationForms screenCloudRegistrationForms) {
    injectScreenCloudRegistrationForms(screenCloudRegistrationForms);
  }

  @Override
  public void inject(AccountTypeFragment accountTypeFragment) {
    injectAccountTypeFragment(accountTypeFragment);
  }

  @Override
  public void inject(UserDataFragment userDataFragment) {
    injectUserDataFragment(userDataFragment);
  }

  @Override
  public void inject(ScreenCloudRegistration screenCloudRegistration) {
    injectScreenCloudRegistration(screenCloudRegistration);
  }

  @Override
  public void inject(ScreenAddManually screenAddManually) {
    injectScreenAddManually(screenAddManually);
  }

  @Override
  public void inject(ScreenCameraAdded screenCameraAdded) {
    injectScreenCameraAdded(screenCameraAdded);
  }

  @Override
  public void inject(ScreenCameraModelSelection screenCameraModelSelection) {
    injectScreenCameraModelSelection(screenCameraModelSelection);
  }

  @Override
  public void inject(ScreenQrHint screenQrHint) {
    injectScreenQrHint(screenQrHint);
  }

  @Override
  public void inject(ScreenHotspotSetupProgress screenHotspotSetupProgress) {
    injectScreenHotspotSetupProgress(screenHotspotSetupProgress);
  }

  @Override
  public void inject(ScreenVideoPager screenVideoPager) {
    injectScreenVideoPager(screenVideoPager);
  }

  @Override
  public void inject(ScreenVideo2 screenVideo2) {
    injectScreenVideo2(screenVideo2);
  }

  @Override
  public void inject(EnableTrialDialog enableTrialDialog) {
    injectEnableTrialDialog(enableTrialDialog);
  }

  /**
   * The Android injector map is rebuilt for this call, and remote config is resolved now. Its
   * other injections are explained on their own lines.
   */
  private TrassirApp injectTrassirApp(TrassirApp instance) {
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
    // Passes the builder Provider rather than a built component, so no worker component exists
    // until TrassirApp asks for one.
    TrassirApp_MembersInjector.injectWorkerComponent(instance, workerComponentBuilderProvider);
    // Passes this very component, giving TrassirApp direct access to the getters above.
    TrassirApp_MembersInjector.injectAppComponent(instance, DaggerApplicationComponent.this);
    TrassirApp_MembersInjector.injectRemoteConfig(instance, provideRemoteConfigProvider.get());
    return instance;
  }

  /**
   * Alarm categories use the map-based DaggerViewModelFactory, whereas alarm content and details
   * use AlarmViewModelFactory.
   */
  private ScreenAlarmCategories injectScreenAlarmCategories(ScreenAlarmCategories instance) {
    ScreenAlarmCategories_MembersInjector.injectViewModelFactory(instance, getDaggerViewModelFactory());
    return instance;
  }

  private ScreenAlarmContent injectScreenAlarmContent(ScreenAlarmContent instance) {
    ScreenAlarmContent_MembersInjector.injectViewModelFactory(instance, getAlarmViewModelFactory());
    return instance;
  }

  private ScreenAlarms injectScreenAlarms(ScreenAlarms instance) {
    ScreenAlarms_MembersInjector.injectViewModelFactory(instance, getAlarmsViewModelFactory());
    return instance;
  }

  private ScreenAlarmDetails injectScreenAlarmDetails(ScreenAlarmDetails instance) {
    ScreenAlarmDetails_MembersInjector.injectViewModelFactory(instance, getAlarmViewModelFactory());
    return instance;
  }

  private ScreenCloudRegistrationForms injectScreenCloudRegistrationForms(
      ScreenCloudRegistrationForms instance) {
    ScreenCloudRegistrationForms_MembersInjector.injectViewModelFactory(instance, getDaggerViewModelFactory());
    return instance;
  }

  private AccountTypeFragment injectAccountTypeFragment(AccountTypeFragment instance) {
    AccountTypeFragment_MembersInjector.injectViewModelFactory(instance, getDaggerViewModelFactory());
    return instance;
  }

  private UserDataFragment injectUserDataFragment(UserDataFragment instance) {
    UserDataFragment_MembersInjector.injectViewModelFactory(instance, getDaggerViewModelFactory());
    // UserDataFragment is the only fragment injected here that also takes remote config, and it
    // receives the memoized instance.
    UserDataFragment_MembersInjector.injectRemoteConfig(instance, provideRemoteConfigProvider.get());
    return instance;
  }

  private ScreenCloudRegistration injectScreenCloudRegistration(
      ScreenCloudRegistration instance) {
    // Cloud registration uses its own factory over the Cloud provider, not the map-based one that
    // its forms and fragments receive.
    ScreenCloudRegistration_MembersInjector.injectViewModelFactory(instance, getCloudRegistrationViewModelFactory());
    return instance;
  }

  /**
   * Resolves Cloud and Settings at injection time, so both singletons are built now if nothing has
   * built them yet. WorkManager comes from getWorkManager() rather than the provider.
   */
  private ScreenAddManually injectScreenAddManually(ScreenAddManually instance) {
    ScreenAddManually_MembersInjector.injectCloud(instance, cloudProvider.get());
    ScreenAddManually_MembersInjector.injectSettings(instance, settingsProvider.get());
    ScreenAddManually_MembersInjector.injectWorkManager(instance, getWorkManager());
    return instance;
  }

  private ScreenCameraAdded injectScreenCameraAdded(ScreenCameraAdded instance) {
    ScreenCameraAdded_MembersInjector.injectCloud(instance, cloudProvider.get());
    ScreenCameraAdded_MembersInjector.injectSettings(instance, settingsProvider.get());
    ScreenCameraAdded_MembersInjector.injectWorkManager(instance, getWorkManager());
    return instance;
  }

  private ScreenCameraModelSelection injectScreenCameraModelSelection(
      ScreenCameraModelSelection instance) {
    // Both hotspot model screens receive the same memoized CameraModelController.
    ScreenCameraModelSelection_MembersInjector.injectModelsController(instance, cameraModelControllerProvider.get());
    return instance;
  }

  private ScreenQrHint injectScreenQrHint(ScreenQrHint instance) {
    ScreenQrHint_MembersInjector.injectCameraModelController(instance, cameraModelControllerProvider.get());
    return instance;
  }

  private ScreenHotspotSetupProgress injectScreenHotspotSetupProgress(
      ScreenHotspotSetupProgress instance) {
    // A new HotspotManager is constructed directly for every injection rather than through a
    // provider, so it is never shared between screens.
    ScreenHotspotSetupProgress_MembersInjector.injectHotspotManager(instance, new HotspotManager());
    ScreenHotspotSetupProgress_MembersInjector.injectWorkManager(instance, getWorkManager());
    return instance;
  }

  /**
   * Each video screen gets its own CameraRepository from getCameraRepository(), over the shared
   * DAOs, together with the shared Cloud.
   */
  private ScreenVideoPager injectScreenVideoPager(ScreenVideoPager instance) {
    ScreenVideoPager_MembersInjector.injectCloud(instance, cloudProvider.get());
    ScreenVideoPager_MembersInjector.injectCameraRepository(instance, getCameraRepository());
    return instance;
  }

  private ScreenVideo2 injectScreenVideo2(ScreenVideo2 instance) {
    ScreenVideo2_MembersInjector.injectCloud(instance, cloudProvider.get());
    ScreenVideo2_MembersInjector.injectCameraRepository(instance, getCameraRepository());
    return instance;
  }

  private EnableTrialDialog injectEnableTrialDialog(EnableTrialDialog instance) {
    EnableTrialDialog_MembersInjector.injectCloud(instance, cloudProvider.get());
    return instance;
  }

  /**
   * Requires only the Application. build() creates the modules with their no-argument
   * constructors, so callers cannot supply their own modules.
   */
  private static final class Builder implements ApplicationComponent.Builder {
    private Application application;

    @Override
    public Builder application(Application application) {
      // Rejects a null Application at this call rather than later at build().
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // Fails when application() was never called, so the component never starts without an
      // Application.
      Preconditions.checkBuilderRequirement(application, Application.class);
      return new DaggerApplicationComponent(new ApplicationModule(), new ConnectionModule(), new RepositoryModule(), new BillingModule(), new SettingsModule(), new AlarmsModule(), new ApiModule(), application);
    }
  }

  /**
   * Each create() yields a new MainActivity subcomponent. A null activity is rejected even though
   * the subcomponent does not keep it.
   */
  private final class MainActivitySubcomponentFactory implements ActivityBindingsModule_MainActivity.MainActivitySubcomponent.Factory {
    @Override
    public ActivityBindingsModule_MainActivity.MainActivitySubcomponent create(MainActivity activity) {
      Preconditions.checkNotNull(activity);
      return new MainActivitySubcomponentImpl(activity);
    }
  }

  /**
   * Per-MainActivity subcomponent. As an inner class it reads the parent's memoized providers
   * directly, so MainActivity shares Cloud, Settings and the rest with the whole app. Its only own
   * binding is the BillingScreen factory.
   */
  private final class MainActivitySubcomponentImpl implements ActivityBindingsModule_MainActivity.MainActivitySubcomponent {
    private Provider<FragmentBindingModule_BillingScreen.BillingScreenSubcomponent.Factory> billingScreenSubcomponentFactoryProvider;

    private MainActivitySubcomponentImpl(MainActivity mainActivityParam) {

      initialize(mainActivityParam);

    }

    /**
     * Extends the parent's three activity entries with BillingScreen, for an expected size of 4.
     * Only the injector handed to MainActivity therefore knows how to inject BillingScreen.
     */
    @SuppressWarnings("unchecked")
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(
        ) {
      return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(4).put(SplashScreenActivity.class, (Provider) splashScreenActivitySubcomponentFactoryProvider).put(MainActivity.class, (Provider) mainActivitySubcomponentFactoryProvider).put(ConfirmationActivity.class, (Provider) confirmationActivitySubcomponentFactoryProvider).put(BillingScreen.class, (Provider) billingScreenSubcomponentFactoryProvider).build();
    }

    private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
      return DispatchingAndroidInjector_Factory.<Object>newInstance(getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), Collections.emptyMap());
    }

    /**
     * The activity argument is not stored. The BillingScreen factory provider returns a new,
     * stateless factory on each get().
     */
    private void initialize(final MainActivity mainActivityParam) {
      this.billingScreenSubcomponentFactoryProvider = new Provider<FragmentBindingModule_BillingScreen.BillingScreenSubcomponent.Factory>() {
        @Override
        public FragmentBindingModule_BillingScreen.BillingScreenSubcomponent.Factory get() {
          return new BillingScreenSubcomponentFactory();
        }
      };
    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity(mainActivity);
    }

    /**
     * MainActivity gets Tube as a Lazy over the memoized provider, so Tube is built only when the
     * activity first uses it. Every other dependency is resolved at this point.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      // The injector here is MainActivity's own four-entry one, rebuilt on each injection.
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
      MainActivity_MembersInjector.injectBillingManager(instance, provideBillingManagerProvider.get());
      MainActivity_MembersInjector.injectRemoteConfig(instance, provideRemoteConfigProvider.get());
      MainActivity_MembersInjector.injectTube(instance, DoubleCheck.lazy(tubeProvider));
      MainActivity_MembersInjector.injectMConnection(instance, provideConnectionProvider.get());
      MainActivity_MembersInjector.injectMCloud(instance, cloudProvider.get());
      MainActivity_MembersInjector.injectCloudConnectionManager(instance, provideCCMProvider.get());
      MainActivity_MembersInjector.injectMSubscriptionWindow(instance, subscriptionWindowProvider.get());
      MainActivity_MembersInjector.injectMSettings(instance, settingsProvider.get());
      MainActivity_MembersInjector.injectMWorkManager(instance, getWorkManager());
      MainActivity_MembersInjector.injectAlarmsRepository(instance, alarmsRepositoryProvider.get());
      return instance;
    }

    /**
     * Each create() makes a new BillingScreen subcomponent, so each BillingScreen gets its own
     * presenter and interactor pair.
     */
    private final class BillingScreenSubcomponentFactory implements FragmentBindingModule_BillingScreen.BillingScreenSubcomponent.Factory {
      @Override
      public FragmentBindingModule_BillingScreen.BillingScreenSubcomponent create(BillingScreen screen) {
        Preconditions.checkNotNull(screen);
        return new BillingScreenSubcomponentImpl(screen);
      }
    }

    private final class BillingScreenSubcomponentImpl implements FragmentBindingModule_BillingScreen.BillingScreenSubcomponent {
      private Provider<BillingInteractor> billingInteractorProvider;

      private Provider<BillingPresenter> billingPresenterProvider;

      private BillingScreenSubcomponentImpl(BillingScreen billingScreenParam) {

        initialize(billingScreenParam);

      }

      /**
       * BillingPresenter and BillingInteractor need each other, so the presenter starts as a
       * placeholder that the interactor captures and then receives its memoized delegate. Both are
       * memoized within this subcomponent, giving one of each per BillingScreen; BillingManager
       * and Cloud come from the app-wide singletons.
       */
      private void initialize(final BillingScreen billingScreenParam) {
        this.billingPresenterProvider = new DelegateFactory<BillingPresenter>();
        this.billingInteractorProvider = DoubleCheck.provider(BillingInteractor_Factory.create(cloudProvider, provideBillingManagerProvider, (Provider) billingPresenterProvider));
        DelegateFactory.setDelegate(billingPresenterProvider, DoubleCheck.provider(BillingPresenter_Factory.create((Provider) billingInteractorProvider, cloudProvider, BillingDoorway_Factory.create())));
      }

      @Override
      public void inject(BillingScreen billingScreen) {
        injectBillingScreen(billingScreen);
      }

      private BillingScreen injectBillingScreen(BillingScreen instance) {
        // Getting the presenter builds it, and through it the interactor. By now initialize has
        // set both the placeholder and its delegate.
        BillingScreen_MembersInjector.injectPresenter(instance, billingPresenterProvider.get());
        BillingScreen_MembersInjector.injectBillingManager(instance, (BillingManager) provideBillingManagerProvider.get());
        return instance;
      }
    }
  }

  /**
   * Each create() makes a new subcomponent bound to that ConfirmationActivity.
   */
  private final class ConfirmationActivitySubcomponentFactory implements ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent.Factory {
    @Override
    public ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent create(ConfirmationActivity activity) {
      Preconditions.checkNotNull(activity);
      return new ConfirmationActivitySubcomponentImpl(activity);
    }
  }

  /**
   * Adds bindings that depend on one specific ConfirmationActivity: its Uri and the
   * ConfirmationViewModel built from it.
   */
  private final class ConfirmationActivitySubcomponentImpl implements ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent {
    private Provider<ConfirmationActivity> activityProvider;

    private Provider<Uri> provideConfirmationUriProvider;

    private Provider<ConfirmationViewModel> confirmationViewModelProvider;

    private ConfirmationActivitySubcomponentImpl(ConfirmationActivity confirmationActivityParam) {

      initialize(confirmationActivityParam);

    }

    /**
     * The parent's two view-model entries plus ConfirmationViewModel, for an expected size of 3.
     * The DaggerViewModelFactory built here can therefore supply the confirmation view model,
     * while the app-level one cannot.
     */
    @SuppressWarnings("unchecked")
    private Map<Class<? extends ViewModel>, Provider<ViewModel>> getMapOfClassOfAndProviderOfViewModel(
        ) {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(3).put(AlarmCategoriesViewModel.class, (Provider) alarmCategoriesViewModelProvider).put(CloudRegistrationFormsViewModel.class, (Provider) CloudRegistrationFormsViewModel_Factory.create()).put(ConfirmationViewModel.class, (Provider) confirmationViewModelProvider).build();
    }

    private DaggerViewModelFactory getDaggerViewModelFactory() {
      return new DaggerViewModelFactory(getMapOfClassOfAndProviderOfViewModel());
    }

    /**
     * The activity is held in an instance provider. The Uri and view-model providers are unscoped,
     * so each view-model lookup goes back through the Uri factory for this activity.
     */
    private void initialize(final ConfirmationActivity confirmationActivityParam) {
      this.activityProvider = InstanceFactory.<ConfirmationActivity>create(confirmationActivityParam);
      this.provideConfirmationUriProvider = ConfirmationModule_ProvideConfirmationUriFactory.create(activityProvider);
      this.confirmationViewModelProvider = ConfirmationViewModel_Factory.create(provideConfirmationUriProvider);
    }

    @Override
    public void inject(ConfirmationActivity confirmationActivity) {
      injectConfirmationActivity(confirmationActivity);
    }

    /**
     * Uses the parent's three-entry injector map, which has no BillingScreen entry.
     */
    private ConfirmationActivity injectConfirmationActivity(ConfirmationActivity instance) {
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
      // Uses this subcomponent's three-entry view-model map rather than the app-level two-entry
      // one.
      ConfirmationActivity_MembersInjector.injectViewModelFactory(instance, getDaggerViewModelFactory());
      return instance;
    }
  }

  private final class SplashScreenActivitySubcomponentFactory implements ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent.Factory {
    @Override
    public ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent create(SplashScreenActivity activity) {
      Preconditions.checkNotNull(activity);
      return new SplashScreenActivitySubcomponentImpl(activity);
    }
  }

  /**
   * The splash subcomponent keeps no state; the activity argument is accepted and then dropped.
   */
  private final class SplashScreenActivitySubcomponentImpl implements ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent {
    private SplashScreenActivitySubcomponentImpl(SplashScreenActivity splashScreenActivityParam) {

    }

    @Override
    public void inject(SplashScreenActivity splashScreenActivity) {
      injectSplashScreenActivity(splashScreenActivity);
    }

    private SplashScreenActivity injectSplashScreenActivity(SplashScreenActivity instance) {
      // Resolves Connection and Settings now, so the splash screen builds the Settings singleton
      // if nothing else has built it yet.
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
      SplashScreenActivity_MembersInjector.injectConnection(instance, provideConnectionProvider.get());
      SplashScreenActivity_MembersInjector.injectSettings(instance, settingsProvider.get());
      return instance;
    }
  }

  /**
   * Stateless builder: every build() returns an independent WorkerComponentImpl.
   */
  private final class WorkerComponentBuilder implements WorkerComponent.Builder {
    @Override
    public WorkerComponent build() {
      return new WorkerComponentImpl();
    }
  }

  /**
   * Maps each ListenableWorker class to a provider of its assisted factory. The parent's memoized
   * providers supply the injected parts, and the remaining constructor arguments are left to
   * whoever calls the assisted factory.
   */
  private final class WorkerComponentImpl implements WorkerComponent {
    private Provider<PurchaseConfirmationWorker_AssistedFactory> purchaseConfirmationWorker_AssistedFactoryProvider;

    private Provider<RemoveUnconfirmedPurchasesWorker_AssistedFactory> removeUnconfirmedPurchasesWorker_AssistedFactoryProvider;

    private Provider<SaveUnconfirmedPurchasesWorker_AssistedFactory> saveUnconfirmedPurchasesWorker_AssistedFactoryProvider;

    private Provider<UpdatePushRecipientWorker_AssistedFactory> updatePushRecipientWorker_AssistedFactoryProvider;

    private Provider<UpdateAlarmStatus_AssistedFactory> updateAlarmStatus_AssistedFactoryProvider;

    private Provider<BatchUpdateAlarmStatusWorker_AssistedFactory> batchUpdateAlarmStatusWorker_AssistedFactoryProvider;

    private Provider<ArchiveExportWorker_AssistedFactory> archiveExportWorker_AssistedFactoryProvider;

    private Provider<SurveyNotificationWorker_AssistedFactory> surveyNotificationWorker_AssistedFactoryProvider;

    private Provider<EditCameraWorker_AssistedFactory> editCameraWorker_AssistedFactoryProvider;

    private Provider<AddCameraWorker_AssistedFactory> addCameraWorker_AssistedFactoryProvider;

    private WorkerComponentImpl() {

      initialize();

    }

    /**
     * Eleven entries, with 11 as the expected size. RevokePushRecipientWorker's factory is created
     * inline with no arguments, so it draws nothing from this graph.
     */
    @SuppressWarnings("unchecked")
    private Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>> getMapOfClassOfAndProviderOfChildWorkerFactory(
        ) {
      return MapBuilder.<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>newMapBuilder(11).put(PurchaseConfirmationWorker.class, (Provider) purchaseConfirmationWorker_AssistedFactoryProvider).put(RemoveUnconfirmedPurchasesWorker.class, (Provider) removeUnconfirmedPurchasesWorker_AssistedFactoryProvider).put(SaveUnconfirmedPurchasesWorker.class, (Provider) saveUnconfirmedPurchasesWorker_AssistedFactoryProvider).put(UpdatePushRecipientWorker.class, (Provider) updatePushRecipientWorker_AssistedFactoryProvider).put(RevokePushRecipientWorker.class, (Provider) RevokePushRecipientWorker_AssistedFactory_Factory.create()).put(UpdateAlarmStatus.class, (Provider) updateAlarmStatus_AssistedFactoryProvider).put(BatchUpdateAlarmStatusWorker.class, (Provider) batchUpdateAlarmStatusWorker_AssistedFactoryProvider).put(ArchiveExportWorker.class, (Provider) archiveExportWorker_AssistedFactoryProvider).put(SurveyNotificationWorker.class, (Provider) surveyNotificationWorker_AssistedFactoryProvider).put(EditCameraWorker.class, (Provider) editCameraWorker_AssistedFactoryProvider).put(AddCameraWorker.class, (Provider) addCameraWorker_AssistedFactoryProvider).build();
    }

    /**
     * The assisted-factory providers are not memoized, so each get() goes back to its factory. All
     * of them read the parent's providers, such as Cloud and AlarmsRepository.
     */
    private void initialize() {
      this.purchaseConfirmationWorker_AssistedFactoryProvider = PurchaseConfirmationWorker_AssistedFactory_Factory.create(cloudProvider);
      this.removeUnconfirmedPurchasesWorker_AssistedFactoryProvider = RemoveUnconfirmedPurchasesWorker_AssistedFactory_Factory.create(providePurchaseDaoProvider);
      this.saveUnconfirmedPurchasesWorker_AssistedFactoryProvider = SaveUnconfirmedPurchasesWorker_AssistedFactory_Factory.create(providePurchaseDaoProvider);
      this.updatePushRecipientWorker_AssistedFactoryProvider = UpdatePushRecipientWorker_AssistedFactory_Factory.create(authorizedSessionProvider);
      // Both alarm-status workers share the memoized AlarmsRepository.
      this.updateAlarmStatus_AssistedFactoryProvider = UpdateAlarmStatus_AssistedFactory_Factory.create(alarmsRepositoryProvider);
      this.batchUpdateAlarmStatusWorker_AssistedFactoryProvider = BatchUpdateAlarmStatusWorker_AssistedFactory_Factory.create(alarmsRepositoryProvider);
      this.archiveExportWorker_AssistedFactoryProvider = ArchiveExportWorker_AssistedFactory_Factory.create(provideWorkManagerProvider, archiveExportManagerProvider, cloudProvider);
      this.surveyNotificationWorker_AssistedFactoryProvider = SurveyNotificationWorker_AssistedFactory_Factory.create(provideWorkManagerProvider);
      this.editCameraWorker_AssistedFactoryProvider = EditCameraWorker_AssistedFactory_Factory.create(cloudProvider);
      // AddCameraWorker is the only worker here that also reads Settings, and it receives the
      // app's single memoized instance.
      this.addCameraWorker_AssistedFactoryProvider = AddCameraWorker_AssistedFactory_Factory.create(cloudProvider, settingsProvider);
    }

    /**
     * Builds a new FactoryOfWorkerFactories over a freshly built map on each call. A worker class
     * that is not in the map has no factory here.
     */
    @Override
    public FactoryOfWorkerFactories factory() {
      return new FactoryOfWorkerFactories(getMapOfClassOfAndProviderOfChildWorkerFactory());
    }
  }
}
