/*
 * Creates UpdateAlarmStatus workers from a context and WorkerParameters, adding an
 * AlarmsRepository taken from the injected provider.
 */
package dssl.client.cloud.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.cloud.AlarmsRepository;

import javax.inject.Inject;
import javax.inject.Provider;

public final class UpdateAlarmStatus_AssistedFactory implements UpdateAlarmStatus.Factory {
  private final Provider<AlarmsRepository> repository;

  @Inject
  public UpdateAlarmStatus_AssistedFactory(Provider<AlarmsRepository> repository) {
    this.repository = repository;
  }

  @Override
  public ListenableWorker create(Context appContext, WorkerParameters params) {
    // Calling get here, once per worker, resolves the repository when the worker is created rather
    // than when this factory is injected.
    return new UpdateAlarmStatus(appContext, params, repository.get());
  }
}
