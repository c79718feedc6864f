// Stand-in for the Play Billing library 1.x API (com.android.billingclient:billing), which no
// registry serves here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
