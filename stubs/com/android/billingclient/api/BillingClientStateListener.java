/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener of the old Play Billing Library
 * API (int response codes), which no served version has.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode);

    void onBillingServiceDisconnected();
}
