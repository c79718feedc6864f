/*
 * Dagger factory for ServerRepository, which needs five collaborators: the cloud user, server,
 * channel and offline capability DAOs, plus a DeviceFactory. The constructor and create only store
 * providers. Nothing is resolved until get, which pulls one instance from each provider and hands
 * them to newInstance. newInstance holds the only ServerRepository constructor call in this class,
 * so a change to that constructor's parameters means updating newInstance, get, create and this
 * class's constructor together.
 */
package dssl.client.data;

import dagger.internal.Factory;

import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.ServersDao;
import dssl.client.restful.DeviceFactory;

import javax.inject.Provider;

public final class ServerRepository_Factory implements Factory<ServerRepository> {
  private final Provider<CloudUsersDao> cloudUsersDaoProvider;

  private final Provider<ServersDao> serversDaoProvider;

  private final Provider<ChannelsDao> channelsDaoProvider;

  /**
   * Like the other provider fields, this one is read only inside get.
   */
  private final Provider<CloudServerOfflineCapabilitiesDao> cloudServerOfflineCapabilitiesDaoProvider;

  private final Provider<DeviceFactory> deviceFactoryProvider;

  public ServerRepository_Factory(
      Provider<CloudUsersDao> cloudUsersDaoProvider, Provider<ServersDao> serversDaoProvider,
      Provider<ChannelsDao> channelsDaoProvider,
      Provider<CloudServerOfflineCapabilitiesDao> cloudServerOfflineCapabilitiesDaoProvider,
      Provider<DeviceFactory> deviceFactoryProvider) {
    this.cloudUsersDaoProvider = cloudUsersDaoProvider;
    this.serversDaoProvider = serversDaoProvider;
    this.channelsDaoProvider = channelsDaoProvider;
    this.cloudServerOfflineCapabilitiesDaoProvider = cloudServerOfflineCapabilitiesDaoProvider;
    this.deviceFactoryProvider = deviceFactoryProvider;
  }

  @Override
  public ServerRepository get() {
    // The argument order must match newInstance: cloud users, servers, channels, offline
    // capabilities, then device factory. All five types differ, so a swapped argument fails to
    // compile.
    return newInstance(cloudUsersDaoProvider.get(), serversDaoProvider.get(), channelsDaoProvider.get(), cloudServerOfflineCapabilitiesDaoProvider.get(), deviceFactoryProvider.get());
  }

  public static ServerRepository_Factory create(
      Provider<CloudUsersDao> cloudUsersDaoProvider, Provider<ServersDao> serversDaoProvider,
      Provider<ChannelsDao> channelsDaoProvider,
      Provider<CloudServerOfflineCapabilitiesDao> cloudServerOfflineCapabilitiesDaoProvider,
      Provider<DeviceFactory> deviceFactoryProvider) {
    return new ServerRepository_Factory(cloudUsersDaoProvider, serversDaoProvider, channelsDaoProvider, cloudServerOfflineCapabilitiesDaoProvider, deviceFactoryProvider);
  }

  /**
   * Takes dependencies that are already resolved and forwards them unchanged.
   */
  public static ServerRepository newInstance(CloudUsersDao cloudUsersDao, ServersDao serversDao,
      ChannelsDao channelsDao,
      CloudServerOfflineCapabilitiesDao cloudServerOfflineCapabilitiesDao,
      DeviceFactory deviceFactory) {
    return new ServerRepository(cloudUsersDao, serversDao, channelsDao, cloudServerOfflineCapabilitiesDao, deviceFactory);
  }
}
