/*
 * Worker that rebuilds a billing purchase from its JSON, stores it as unconfirmed, and passes its
 * order id and a confirmation request body on as output data.
 */
package dssl.client.billing.workers

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.squareup.inject.assisted.Assisted
import com.squareup.inject.assisted.AssistedInject
import dssl.client.billing.Purchase
import dssl.client.db.dao.PurchaseDao
import dssl.client.models.PurchaseConfirmationRequestBody
import timber.log.Timber
import com.android.billingclient.api.Purchase as NativePurchase

class SaveUnconfirmedPurchasesWorker
@AssistedInject
constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val dao: PurchaseDao
): Worker(context, workerParams) {

    override fun doWork(): Result {
        val purchaseGson = inputData.getString("purchase_gson")
        // Missing input fails with empty output data, so no order id or request body is produced.
        if (purchaseGson == null) {
            Timber.w("Sending null-purchase to cloud")
            return Result.failure()
        }
        // The signature argument is null; only the JSON is carried over.
        val nativePurchase = NativePurchase(purchaseGson, null)
        val purchase = Purchase(nativePurchase)
        // An insert result other than 1 is only logged; the worker still returns success with full
        // output data.
        val success = dao.insert(purchase) == 1L
        if (!success)
            Timber.e("Failed to save unconfirmed purchase: ${purchase.orderId}")

        // purchase_data holds the Gson JSON of the request body, which is the string
        // PurchaseConfirmationWorker parses with JSONObject.
        return Result.success(Data.Builder()
            .putString("purchase_order_id", purchase.orderId)
            .putString("purchase_data", Gson().toJson(PurchaseConfirmationRequestBody(purchase)))
            .build())
    }

    @AssistedInject.Factory
    interface Factory : ChildWorkerFactory
}
