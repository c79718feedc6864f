/*
 * Billing contract. It offers a stream of purchasable items, registration for listeners that
 * receive purchase outcomes, a way to start a purchase from SkuDetails, and a check for billing
 * support.
 */
package dssl.client.billing

import com.android.billingclient.api.SkuDetails
import io.reactivex.Flowable

interface BillingApi {

    val inventory: Flowable<BillingPossiblePurchaseEntity>
    fun addPurchaseListener(purchaseListener: PurchaseListener)

    fun removePurchaseListener(purchaseListener: PurchaseListener)

    fun finishPendingPurchases()

    fun purchaseItem(skuDetails: SkuDetails)

    fun isBillingSupported(): Boolean

    /**
     * Receives each purchase outcome: success with an order id, an error status, or cancellation
     * by the user.
     */
    interface PurchaseListener {
        fun onPurchaseSuccess(orderId: String)
        fun onPurchaseError(errorStatusCode: BillingManager.BillingErrorStatusCode)
        fun purchaseCanceledByUser()
    }
}
