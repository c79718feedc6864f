/*
 * Dagger factory for CloudConnectionManager. On each get() it resolves a Context,
 * ServerRepository, Cloud and DeviceFactory from their providers and passes them, in that order,
 * to ConnectionModule.provideCCM. The static create and provideCCM methods let generated component
 * code build the factory or call the module directly.
 */
package dssl.client.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.data.ServerRepository;
import dssl.client.restful.Cloud;
import dssl.client.restful.DeviceFactory;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class ConnectionModule_ProvideCCMFactory implements Factory<CloudConnectionManager> {
  private final ConnectionModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<Cloud> cloudProvider;

  private final Provider<DeviceFactory> deviceFactoryProvider;

  /**
   * Stores the providers unresolved, so none of the four dependencies is built until get() runs.
   */
  public ConnectionModule_ProvideCCMFactory(ConnectionModule module,
      Provider<Context> contextProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<Cloud> cloudProvider, Provider<DeviceFactory> deviceFactoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.cloudProvider = cloudProvider;
    this.deviceFactoryProvider = deviceFactoryProvider;
  }

  @Override
  public CloudConnectionManager get() {
    // Each call resolves all four providers again and calls the module. Whether the same manager
    // comes back depends on scoping applied outside this factory.
    return provideCCM(module, contextProvider.get(), serverRepositoryProvider.get(), cloudProvider.get(), deviceFactoryProvider.get());
  }

  public static ConnectionModule_ProvideCCMFactory create(ConnectionModule module,
      Provider<Context> contextProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<Cloud> cloudProvider, Provider<DeviceFactory> deviceFactoryProvider) {
    return new ConnectionModule_ProvideCCMFactory(module, contextProvider, serverRepositoryProvider, cloudProvider, deviceFactoryProvider);
  }

  /**
   * The module result must be non-null, or a NullPointerException with this message is thrown.
   */
  public static CloudConnectionManager provideCCM(ConnectionModule instance, Context context,
      ServerRepository serverRepository, Cloud cloud, DeviceFactory deviceFactory) {
    return Preconditions.checkNotNull(instance.provideCCM(context, serverRepository, cloud, deviceFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
