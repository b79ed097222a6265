/*
 * Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the old Play Billing Library
 * API (int response codes), which no served version has.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
