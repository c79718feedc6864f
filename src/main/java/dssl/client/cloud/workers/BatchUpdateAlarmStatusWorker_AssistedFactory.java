/*
 * Builds BatchUpdateAlarmStatusWorker objects. Each one combines the context and WorkerParameters
 * passed to create with an AlarmsRepository supplied by injection.
 */
package dssl.client.cloud.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.cloud.AlarmsRepository;

import javax.inject.Inject;
import javax.inject.Provider;

public final class BatchUpdateAlarmStatusWorker_AssistedFactory implements BatchUpdateAlarmStatusWorker.Factory {
  private final Provider<AlarmsRepository> repository;

  @Inject
  public BatchUpdateAlarmStatusWorker_AssistedFactory(Provider<AlarmsRepository> repository) {
    this.repository = repository;
  }

  @Override
  public ListenableWorker create(Context appContext, WorkerParameters params) {
    // The repository comes from the provider on each create call, not once in the constructor.
    return new BatchUpdateAlarmStatusWorker(appContext, params, repository.get());
  }
}
