/*
 * Dagger factory for FactoryOfWorkerFactories. It holds a provider of a map from worker class to a
 * provider of that worker's ChildWorkerFactory. Each get() resolves the map and builds a new
 * FactoryOfWorkerFactories from it.
 */
package dssl.client.billing.workers;

import androidx.work.ListenableWorker;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class FactoryOfWorkerFactories_Factory implements Factory<FactoryOfWorkerFactories> {
  /**
   * The inner Providers defer building each child factory until that worker type is requested.
   */
  private final Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> factoryProvidersProvider;

  public FactoryOfWorkerFactories_Factory(
      Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> factoryProvidersProvider) {
    this.factoryProvidersProvider = factoryProvidersProvider;
  }

  @Override
  public FactoryOfWorkerFactories get() {
    // Resolves the map again on every call, so two calls give two separate instances.
    return new FactoryOfWorkerFactories(factoryProvidersProvider.get());
  }

  public static FactoryOfWorkerFactories_Factory create(
      Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> factoryProvidersProvider) {
    return new FactoryOfWorkerFactories_Factory(factoryProvidersProvider);
  }

  /** Proxies {@link FactoryOfWorkerFactories#FactoryOfWorkerFactories} */
  public static FactoryOfWorkerFactories newInstance(
      Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>> factoryProviders) {
    // Builds directly from a map the caller already has, without going through a Provider.
    return new FactoryOfWorkerFactories(factoryProviders);
  }
}
