/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the old Play Billing Library
 * API (int response codes), which no served version has.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when nothing was bought. */
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
