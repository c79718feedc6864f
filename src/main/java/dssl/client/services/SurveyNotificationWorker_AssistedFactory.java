/*
 * Builds SurveyNotificationWorker instances for the worker factory interface. It pairs the Context
 * and WorkerParameters passed to create with a WorkManager taken from an injected Provider.
 */
package dssl.client.services;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import javax.inject.Inject;
import javax.inject.Provider;

public final class SurveyNotificationWorker_AssistedFactory
        implements SurveyNotificationWorker.Factory {

  private final Provider<WorkManager> workManager;

  @Inject
  public SurveyNotificationWorker_AssistedFactory(Provider<WorkManager> workManager) {
    this.workManager = workManager;
  }

  @Override
  public ListenableWorker create(Context appContext,
                                 WorkerParameters workerParams) {
    // workManager.get() runs on every create call, so each worker gets what the provider returns
    // at that moment, not a value fixed at construction.
    return new SurveyNotificationWorker(appContext,
                                        workerParams,
                                        workManager.get());
  }
}
