/*
 * Dagger factory for BatchUpdateAlarmStatusWorker_AssistedFactory. It holds a repository provider
 * and passes that provider, not a resolved repository, to each factory it builds. The
 * AlarmsRepository is therefore only requested when a worker is created.
 */
package dssl.client.cloud.workers;

import dagger.internal.Factory;

import dssl.client.cloud.AlarmsRepository;

import javax.inject.Provider;

public final class BatchUpdateAlarmStatusWorker_AssistedFactory_Factory implements Factory<BatchUpdateAlarmStatusWorker_AssistedFactory> {
  private final Provider<AlarmsRepository> repositoryProvider;

  public BatchUpdateAlarmStatusWorker_AssistedFactory_Factory(
      Provider<AlarmsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BatchUpdateAlarmStatusWorker_AssistedFactory get() {
    // Each get call returns a new factory object, and no instance is cached here.
    return new BatchUpdateAlarmStatusWorker_AssistedFactory(repositoryProvider);
  }

  public static BatchUpdateAlarmStatusWorker_AssistedFactory_Factory create(
      Provider<AlarmsRepository> repositoryProvider) {
    return new BatchUpdateAlarmStatusWorker_AssistedFactory_Factory(repositoryProvider);
  }

  /**
   * Builds the factory straight from a provider, without this wrapper, in the same way get does.
   */
  public static BatchUpdateAlarmStatusWorker_AssistedFactory newInstance(
      Provider<AlarmsRepository> repositoryProvider) {
    return new BatchUpdateAlarmStatusWorker_AssistedFactory(repositoryProvider);
  }
}
