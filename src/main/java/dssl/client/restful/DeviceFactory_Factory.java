/*
 * Builds DeviceFactory objects for dependency injection from three providers. The connection and
 * the subscription window are fetched at once on each get(). The Tube provider is wrapped in
 * DoubleCheck.lazy, so no Tube is requested until the DeviceFactory first calls get() on its Lazy.
 * From then on that Lazy returns the same Tube.
 */
package dssl.client.restful;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Connection;
import dssl.client.network.Tube;

import javax.inject.Provider;

public final class DeviceFactory_Factory implements Factory<DeviceFactory> {
  private final Provider<Connection> mainConnectionProvider;

  private final Provider<SubscriptionWindow> subscriptionWindowProvider;

  private final Provider<Tube> tubeProvider;

  public DeviceFactory_Factory(
      Provider<Connection> mainConnectionProvider,
      Provider<SubscriptionWindow> subscriptionWindowProvider,
      Provider<Tube> tubeProvider) {
    this.mainConnectionProvider = mainConnectionProvider;
    this.subscriptionWindowProvider = subscriptionWindowProvider;
    this.tubeProvider = tubeProvider;
  }

  @Override
  public DeviceFactory get() {
    return newInstance(
        mainConnectionProvider.get(), subscriptionWindowProvider.get(), DoubleCheck.lazy(tubeProvider));
  }

  public static DeviceFactory_Factory create(
      Provider<Connection> mainConnectionProvider,
      Provider<SubscriptionWindow> subscriptionWindowProvider,
      Provider<Tube> tubeProvider) {
    return new DeviceFactory_Factory(mainConnectionProvider, subscriptionWindowProvider, tubeProvider);
  }

  public static DeviceFactory newInstance(Connection mainConnection,
      SubscriptionWindow subscriptionWindow, Lazy<Tube> tubeLazy) {
    return new DeviceFactory(mainConnection, subscriptionWindow, tubeLazy);
  }
}
