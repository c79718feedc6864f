/*
 * Worker that deletes the stored purchase whose order id arrives as purchase_order_id.
 */
package dssl.client.billing.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.squareup.inject.assisted.Assisted
import com.squareup.inject.assisted.AssistedInject
import dssl.client.db.dao.PurchaseDao

class RemoveUnconfirmedPurchasesWorker
@AssistedInject
constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val dao: PurchaseDao
): Worker(context, workerParams) {

    override fun doWork(): Result {
        val orderId = inputData.getString("purchase_order_id")
        // A missing key gives null, which is passed to the DAO as is; success is reported whenever
        // remove returns without throwing.
        dao.remove(orderId)
        return Result.success()
    }

    @AssistedInject.Factory
    interface Factory : ChildWorkerFactory
}
