/*
 * Stand-in for com.android.billingclient.api.SkuDetails of the old Play Billing Library API, which no
 * served version has: a product the stand-in store lists.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "$19.99". */
    public String getPrice() {
        return price;
    }
}
