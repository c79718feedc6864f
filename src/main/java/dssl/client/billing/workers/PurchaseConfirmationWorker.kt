/*
 * Worker that sends a purchase to the cloud for confirmation and waits for the reply. It needs
 * purchase_data, a JSON string, and purchase_order_id in its input, the same keys
 * SaveUnconfirmedPurchasesWorker writes to its output, and it passes purchase_order_id on in both
 * its success and failure data.
 */
package dssl.client.billing.workers

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.squareup.inject.assisted.Assisted
import com.squareup.inject.assisted.AssistedInject
import dssl.client.network.handlers.CompletableHandler
import dssl.client.restful.Cloud
import io.reactivex.Completable
import org.json.JSONObject

class PurchaseConfirmationWorker
@AssistedInject
constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val cloud: Cloud
): Worker(context, workerParams) {

    override fun doWork(): Result {
        fun buildFailedData(orderId: String?, message: String?) = Data.Builder()
            .putString("purchase_order_id", orderId)
            .putString("message", "Request failed: $message")
            .build()

        val purchaseData = inputData.getString("purchase_data")
        val purchaseOrderId = inputData.getString("purchase_order_id")
        // If either key is missing the worker fails at once; the order id in the failure data may
        // then be null, and the message reads "Request failed: Empty purchase".
        if (purchaseData == null || purchaseOrderId == null) {
            return Result.failure(buildFailedData(purchaseOrderId, "Empty purchase"))
        }
        try {
            // blockingAwait holds this background thread until the handler completes or errors the
            // emitter; a JSON parse error or a request error both end in the catch below.
            Completable.create { emitter ->
                cloud.requestConfirmBalanceReplenish(JSONObject(purchaseData),
                    CompletableHandler(emitter))
            }.blockingAwait()
        } catch (e: Exception) {
            return Result.failure(buildFailedData(purchaseOrderId, e.message))
        }

        return Result.success(Data.Builder()
            .putString("purchase_order_id", purchaseOrderId)
            .build())
   }

    @AssistedInject.Factory
    interface Factory : ChildWorkerFactory
}
