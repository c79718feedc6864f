/*
 * Builds PurchaseConfirmationWorker instances, combining the context and parameters given at run
 * time with a Cloud from Dagger.
 */
package dssl.client.billing.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.restful.Cloud;

import javax.inject.Inject;
import javax.inject.Provider;

public final class PurchaseConfirmationWorker_AssistedFactory implements PurchaseConfirmationWorker.Factory {
  private final Provider<Cloud> cloud;

  @Inject
  public PurchaseConfirmationWorker_AssistedFactory(Provider<Cloud> cloud) {
    this.cloud = cloud;
  }

  @Override
  public ListenableWorker create(Context context, WorkerParameters params) {
    // A Cloud is taken from the provider on every create, at the time the worker is built.
    return new PurchaseConfirmationWorker(context, params, cloud.get());
  }
}
