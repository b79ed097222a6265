/*
 * Stand-in for com.android.billingclient.api.BillingClient of the old Play Billing Library API (int
 * response codes, queryPurchases(type), BillingFlowParams.setSkuDetails), which no served version has.
 * A plain local store of subscriptions: it connects at once, lists each subscription it is asked about
 * at PRICE, owns nothing, and a purchase flow ends without a purchase (USER_CANCELED). Only tests can
 * make it report a purchase, by adding a product id to ownedSkusForTests, which is package-private: a
 * test in this package reaches it, the app's code can't.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static final String PRICE = "$19.99";

    @VisibleForTesting
    static final List<String> ownedSkusForTests = new ArrayList<>();

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) details.add(new SkuDetails(sku, PRICE));
        }
        main.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            for (String sku : ownedSkusForTests) purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** The flow opens and is left without buying: the listener hears USER_CANCELED. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }
}
