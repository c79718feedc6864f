/*
 * Dagger factory producing UpdateAlarmStatus_AssistedFactory objects. It passes its repository
 * provider through unchanged, so the AlarmsRepository is only requested when a worker is made.
 */
package dssl.client.cloud.workers;

import dagger.internal.Factory;

import dssl.client.cloud.AlarmsRepository;

import javax.inject.Provider;

public final class UpdateAlarmStatus_AssistedFactory_Factory implements Factory<UpdateAlarmStatus_AssistedFactory> {
  private final Provider<AlarmsRepository> repositoryProvider;

  public UpdateAlarmStatus_AssistedFactory_Factory(
      Provider<AlarmsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UpdateAlarmStatus_AssistedFactory get() {
    // A new factory is built on every get call.
    return new UpdateAlarmStatus_AssistedFactory(repositoryProvider);
  }

  public static UpdateAlarmStatus_AssistedFactory_Factory create(
      Provider<AlarmsRepository> repositoryProvider) {
    return new UpdateAlarmStatus_AssistedFactory_Factory(repositoryProvider);
  }

  /**
   * Builds a factory directly from a provider, in the same way get does.
   */
  public static UpdateAlarmStatus_AssistedFactory newInstance(
      Provider<AlarmsRepository> repositoryProvider) {
    return new UpdateAlarmStatus_AssistedFactory(repositoryProvider);
  }
}
