/*
 * Builds camera-editing background workers, giving each the caller's context and parameters and a
 * Cloud taken from the provider at creation time.
 */
package dssl.client.screens.setup;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.restful.Cloud;

import javax.inject.Inject;
import javax.inject.Provider;

public final class EditCameraWorker_AssistedFactory implements EditCameraWorker.Factory {
  private final Provider<Cloud> cloud;

  @Inject
  public EditCameraWorker_AssistedFactory(Provider<Cloud> cloud) {
    this.cloud = cloud;
  }

  @Override
  public ListenableWorker create(Context context, WorkerParameters parameters) {
    // Cloud is fetched on each call rather than once in the constructor.
    return new EditCameraWorker(context, parameters, cloud.get());
  }
}
