// Stand-in for the Play Billing library 1.x API (com.android.billingclient:billing), which no
// registry serves here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
