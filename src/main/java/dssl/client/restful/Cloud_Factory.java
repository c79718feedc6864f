/*
 * Builds Cloud objects for dependency injection. Each of the eight Provider fields supplies one
 * constructor argument. get() pulls a value from every provider and passes them to newInstance,
 * which calls the Cloud constructor directly. create() only wraps the given providers in a new
 * factory and does not query them. The factory keeps no Cloud of its own, so any caching or
 * sharing depends on the providers and on whoever calls get().
 */
package dssl.client.restful;

import android.content.Context;

import dagger.internal.Factory;

import dssl.client.cloud.AlarmsRepository;
import dssl.client.cloud.PushRecipientRegistry;
import dssl.client.data.CameraRepository;
import dssl.client.data.CloudUserRepository;
import dssl.client.data.ServerRepository;
import dssl.client.network.Connection;

import javax.inject.Provider;

public final class Cloud_Factory implements Factory<Cloud> {
  /**
   * Providers are stored without being called. Each is queried once per get(), so a provider that
   * is not scoped yields a new object for every Cloud built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<Connection> connectionProvider;

  private final Provider<PushRecipientRegistry> registryProvider;

  private final Provider<DeviceFactory> deviceFactoryProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<CloudUserRepository> cloudUserRepositoryProvider;

  private final Provider<AlarmsRepository> alarmsRepositoryProvider;

  public Cloud_Factory(
      Provider<Context> contextProvider,
      Provider<Connection> connectionProvider,
      Provider<PushRecipientRegistry> registryProvider,
      Provider<DeviceFactory> deviceFactoryProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<CloudUserRepository> cloudUserRepositoryProvider,
      Provider<AlarmsRepository> alarmsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.connectionProvider = connectionProvider;
    this.registryProvider = registryProvider;
    this.deviceFactoryProvider = deviceFactoryProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.cloudUserRepositoryProvider = cloudUserRepositoryProvider;
    this.alarmsRepositoryProvider = alarmsRepositoryProvider;
  }

  @Override
  public Cloud get() {
    // Arguments are fetched in the constructor's parameter order. If any provider throws, the
    // exception reaches the caller and no Cloud is created.
    return newInstance(
        contextProvider.get(),
        connectionProvider.get(),
        registryProvider.get(),
        deviceFactoryProvider.get(),
        serverRepositoryProvider.get(),
        cameraRepositoryProvider.get(),
        cloudUserRepositoryProvider.get(),
        alarmsRepositoryProvider.get());
  }

  public static Cloud_Factory create(
      Provider<Context> contextProvider,
      Provider<Connection> connectionProvider,
      Provider<PushRecipientRegistry> registryProvider,
      Provider<DeviceFactory> deviceFactoryProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<CloudUserRepository> cloudUserRepositoryProvider,
      Provider<AlarmsRepository> alarmsRepositoryProvider) {
    return new Cloud_Factory(
        contextProvider,
        connectionProvider,
        registryProvider,
        deviceFactoryProvider,
        serverRepositoryProvider,
        cameraRepositoryProvider,
        cloudUserRepositoryProvider,
        alarmsRepositoryProvider);
  }

  /**
   * Lets callers that already hold every dependency build a Cloud without going through any
   * Provider.
   */
  public static Cloud newInstance(Context context, Connection connection,
      PushRecipientRegistry registry, DeviceFactory deviceFactory,
      ServerRepository serverRepository, CameraRepository cameraRepository,
      CloudUserRepository cloudUserRepository, AlarmsRepository alarmsRepository) {
    return new Cloud(context, connection, registry, deviceFactory, serverRepository,
        cameraRepository, cloudUserRepository, alarmsRepository);
  }
}
