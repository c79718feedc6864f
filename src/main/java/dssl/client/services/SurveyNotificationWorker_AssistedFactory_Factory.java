/*
 * Dagger factory for SurveyNotificationWorker_AssistedFactory. The static create wraps a
 * WorkManager provider once, and each get() builds a new assisted factory around that same
 * provider through the static newInstance.
 */
package dssl.client.services;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SurveyNotificationWorker_AssistedFactory_Factory implements Factory<SurveyNotificationWorker_AssistedFactory> {
  private final Provider<WorkManager> workManagerProvider;

  public SurveyNotificationWorker_AssistedFactory_Factory(
      Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public SurveyNotificationWorker_AssistedFactory get() {
    // No caching happens here, so every get() yields a distinct assisted factory sharing one
    // provider.
    return newInstance(workManagerProvider);
  }

  public static SurveyNotificationWorker_AssistedFactory_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new SurveyNotificationWorker_AssistedFactory_Factory(workManagerProvider);
  }

  // The Provider itself is passed on rather than a resolved WorkManager, so the lookup waits until
  // a worker is created.
  public static SurveyNotificationWorker_AssistedFactory newInstance(
      Provider<WorkManager> workManagerProvider) {
    return new SurveyNotificationWorker_AssistedFactory(workManagerProvider);
  }
}
