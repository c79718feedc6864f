// Stand-in for the Play Billing library 1.x API (com.android.billingclient:billing), which no
// registry serves here. There is no store: every call answers BILLING_UNAVAILABLE, no SKU and no
// purchase is ever found, and a purchase flow never makes one. A test may make the store answer
// another code with setTestResponseCode; the store still holds nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static volatile int responseCode = BillingResponse.BILLING_UNAVAILABLE;

    /** For tests: the code that every call of the store answers from now on. */
    public static void setTestResponseCode(@BillingResponse int code) {
        responseCode = code;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub; Play Billing's build throws when it is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // The answer comes at once on the caller's thread, unlike Play Billing, which answers
        // after binding to its service.
        listener.onBillingSetupFinished(responseCode);
    }

    public void endConnection() {
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = responseCode;
        purchasesUpdatedListener.onPurchasesUpdated(code, code == BillingResponse.OK ? Collections.<Purchase>emptyList() : null);
        return code;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        int code = responseCode;
        return new Purchase.PurchasesResult(code, code == BillingResponse.OK ? Collections.<Purchase>emptyList() : null);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(responseCode, purchaseToken);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        int code = responseCode;
        listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? Collections.<SkuDetails>emptyList() : null);
    }
}
