/*
 * Builds Settings objects for dependency injection from nine providers: context, Cloud,
 * connection, cloud connection manager, the server, camera and template repositories,
 * DeviceFactory and Firebase Analytics. get() queries every provider once, in the constructor's
 * parameter order, and passes the results to newInstance, which calls the Settings constructor.
 * create() only wraps the providers in a new factory and does not query them. Nothing is cached
 * here, so each get() yields a new Settings.
 */
package dssl.client.restful;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;

import dssl.client.data.CameraRepository;
import dssl.client.data.ServerRepository;
import dssl.client.data.TemplateRepository;
import dssl.client.network.Connection;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  /**
   * Whether Settings receives a shared Cloud or a fresh one depends on how this provider is bound.
   * Unscoped, it yields a new Cloud per get().
   */
  private final Provider<Cloud> cloudProvider;

  private final Provider<Connection> connectionProvider;

  private final Provider<CloudConnectionManager> ccmProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<TemplateRepository> templateRepositoryProvider;

  private final Provider<DeviceFactory> deviceFactoryProvider;

  private final Provider<FirebaseAnalytics> analyticsProvider;

  public Settings_Factory(
      Provider<Context> contextProvider,
      Provider<Cloud> cloudProvider,
      Provider<Connection> connectionProvider,
      Provider<CloudConnectionManager> ccmProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<DeviceFactory> deviceFactoryProvider,
      Provider<FirebaseAnalytics> analyticsProvider) {
    this.contextProvider = contextProvider;
    this.cloudProvider = cloudProvider;
    this.connectionProvider = connectionProvider;
    this.ccmProvider = ccmProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.templateRepositoryProvider = templateRepositoryProvider;
    this.deviceFactoryProvider = deviceFactoryProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public Settings get() {
    // If any provider throws, the exception reaches the caller and no Settings is built. Providers
    // queried before it have already run.
    return newInstance(
        contextProvider.get(),
        cloudProvider.get(),
        connectionProvider.get(),
        ccmProvider.get(),
        serverRepositoryProvider.get(),
        cameraRepositoryProvider.get(),
        templateRepositoryProvider.get(),
        deviceFactoryProvider.get(),
        analyticsProvider.get());
  }

  public static Settings_Factory create(
      Provider<Context> contextProvider,
      Provider<Cloud> cloudProvider,
      Provider<Connection> connectionProvider,
      Provider<CloudConnectionManager> ccmProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<DeviceFactory> deviceFactoryProvider,
      Provider<FirebaseAnalytics> analyticsProvider) {
    return new Settings_Factory(
        contextProvider,
        cloudProvider,
        connectionProvider,
        ccmProvider,
        serverRepositoryProvider,
        cameraRepositoryProvider,
        templateRepositoryProvider,
        deviceFactoryProvider,
        analyticsProvider);
  }

  /**
   * Builds Settings from ready dependencies without providers, using the same parameter order as
   * get().
   */
  public static Settings newInstance(Context context, Cloud cloud, Connection connection,
      CloudConnectionManager ccm, ServerRepository serverRepository,
      CameraRepository cameraRepository, TemplateRepository templateRepository,
      DeviceFactory deviceFactory, FirebaseAnalytics analytics) {
    return new Settings(context, cloud, connection, ccm, serverRepository, cameraRepository,
        templateRepository, deviceFactory, analytics);
  }
}
