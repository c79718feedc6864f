/*
 * Supplies Tube instances to Dagger. Each get() takes a Cloud and a ConnectivityManager from their
 * providers and hands them to a new Tube, keeping no instance itself. create and newInstance build
 * the factory or a Tube from explicit arguments.
 */
package dssl.client.network;

import android.net.ConnectivityManager;

import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

/**
 * Dagger factory for Tube, built from the Cloud and the system ConnectivityManager.
 */
public final class Tube_Factory implements Factory<Tube> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<ConnectivityManager> connectivityMgrProvider;

  public Tube_Factory(Provider<Cloud> cloudProvider,
      Provider<ConnectivityManager> connectivityMgrProvider) {
    this.cloudProvider = cloudProvider;
    this.connectivityMgrProvider = connectivityMgrProvider;
  }

  @Override
  public Tube get() {
    // Both providers are queried on every call, the Cloud first.
    return newInstance(cloudProvider.get(), connectivityMgrProvider.get());
  }

  public static Tube_Factory create(Provider<Cloud> cloudProvider,
      Provider<ConnectivityManager> connectivityMgrProvider) {
    return new Tube_Factory(cloudProvider, connectivityMgrProvider);
  }

  public static Tube newInstance(Cloud cloud, ConnectivityManager connectivityMgr) {
    return new Tube(cloud, connectivityMgr);
  }
}
