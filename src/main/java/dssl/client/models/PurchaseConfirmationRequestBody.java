/*
 * Request body for confirming a purchase, built from a billing Purchase.
 */
package dssl.client.models;

import com.google.gson.annotations.SerializedName;

import dssl.client.billing.Purchase;

public class PurchaseConfirmationRequestBody {

    @SerializedName("packageName")
    String packageName;

    @SerializedName("productId")
    String productId;

    @SerializedName("purchaseToken")
    String purchaseToken;

    @SerializedName("developerPayload")
    String developerPayload;

    /**
     * Copies the token, product id, package name and developer payload, which Gson writes under
     * the camel-case keys set above.
     */
    public PurchaseConfirmationRequestBody(Purchase purchase) {

        this.purchaseToken = purchase.purchaseToken;
        this.productId = purchase.productId;
        this.packageName = purchase.packageName;
        this.developerPayload = purchase.developerPayload;

    }
}
