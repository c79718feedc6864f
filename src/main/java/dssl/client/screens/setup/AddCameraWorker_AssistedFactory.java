/*
 * Builds camera-adding background workers for WorkManager. Each worker gets the caller's context
 * and worker parameters, plus a Cloud and Settings taken from their providers when the worker is
 * created.
 */
package dssl.client.screens.setup;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;

import javax.inject.Inject;
import javax.inject.Provider;

public final class AddCameraWorker_AssistedFactory implements AddCameraWorker.Factory {
  private final Provider<Cloud> cloud;

  private final Provider<Settings> settings;

  @Inject
  public AddCameraWorker_AssistedFactory(Provider<Cloud> cloud, Provider<Settings> settings) {
    this.cloud = cloud;
    this.settings = settings;
  }

  @Override
  public ListenableWorker create(Context context, WorkerParameters parameters) {
    // Both providers are queried on every call, so each worker gets whatever instances they yield
    // at that moment.
    return new AddCameraWorker(context, parameters, cloud.get(), settings.get());
  }
}
