/*
 * Builds SaveUnconfirmedPurchasesWorker instances, combining the run-time context and parameters
 * with a PurchaseDao from Dagger.
 */
package dssl.client.billing.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dssl.client.db.dao.PurchaseDao;

import javax.inject.Inject;
import javax.inject.Provider;

public final class SaveUnconfirmedPurchasesWorker_AssistedFactory implements SaveUnconfirmedPurchasesWorker.Factory {
  private final Provider<PurchaseDao> dao;

  @Inject
  public SaveUnconfirmedPurchasesWorker_AssistedFactory(Provider<PurchaseDao> dao) {
    this.dao = dao;
  }

  @Override
  public ListenableWorker create(Context context, WorkerParameters params) {
    // A PurchaseDao is taken from the provider on every create, so it is not resolved before a
    // worker is needed.
    return new SaveUnconfirmedPurchasesWorker(context, params, dao.get());
  }
}
