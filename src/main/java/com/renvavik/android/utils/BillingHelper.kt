/*
 * Tracks whether the annual subscription is owned, using the Play billing client, and stores the
 * answer as a flag through Prefs. initBilling builds the client and connects. On success it
 * fetches the subscription's price and details and scans the owned subscriptions. The purchase
 * listener and checkSubscriptionStatus update the same flag later. updateSubscriptionStatus runs
 * when the flag is turned on or changes, and checkCallback runs after a connection attempt or a
 * status check. Both are optional hooks that callers set.
 */
package com.renvavik.android.utils

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

object BillingHelper {
    /**
     * Filled in by the SKU details query, and stays empty until that asynchronous call succeeds.
     */
    var subscriptionPrice = ""
    val subscriptionId = "rhythm401.subscription.annual"
    var subscriptionDetails: SkuDetails? = null
    /**
     * Only initBilling assigns this, so checkSubscriptionStatus must run after it, or the lateinit
     * access throws.
     */
    lateinit var billingClient: BillingClient
    var updateSubscriptionStatus: (() -> Unit)? = null
    var checkCallback: (() -> Unit)? = null
    /**
     * Receives purchase results. It only ever turns the flag on, at the first purchase whose sku
     * matches subscriptionId, and never turns it off.
     */
    var listener = PurchasesUpdatedListener { responseCode, purchases ->
        if (Config.isPaid) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                if (purchases != null) {
                    for (purchase in purchases) {
                        if (purchase.sku == subscriptionId) {
                            setSubscriptionEnabled(true)
                            updateSubscriptionStatus?.invoke()
                            break
                        }
                    }
                }
            }
        }
    }

    fun isSubscriptionEnabled(): Boolean {
        return Prefs(App.applicationContext()).isSubscribed()
    }

    fun setSubscriptionEnabled(enabled: Boolean) {
        Prefs(App.applicationContext()).setIsSubscribed(enabled)
    }

    fun initBilling(context: Context) {
        if (!Config.isPaid) return
        billingClient = BillingClient.newBuilder(context)
                .setListener(listener)
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    val skuList = ArrayList<String>()
                    skuList.add(subscriptionId)

                    val params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

                    // Runs asynchronously, so subscriptionPrice and subscriptionDetails may still
                    // be unset when the purchase scan and checkCallback below run.
                    billingClient.querySkuDetailsAsync(params.build()) { responseCode, skuDetailsList ->
                        if (responseCode == 0 && skuDetailsList != null) {
                            for (s in skuDetailsList) {
                                if (s.sku == subscriptionId) {
                                    subscriptionPrice = s.price
                                    subscriptionDetails = s
                                }
                            }
                        }
                    }

                    // Reads the owned subscriptions right away, without waiting for the price
                    // query above.
                    val queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (queryPurchases.purchasesList != null) {
                        for (p in queryPurchases.purchasesList) {
                            if (p.sku == subscriptionId) {
                                setSubscriptionEnabled(true)
                                updateSubscriptionStatus?.invoke()
                                break
                            }
                        }
                    }
                }

                // Runs whether setup succeeded or failed. Any exception thrown by the hook is
                // swallowed, so it cannot break the billing callback.
                try {
                    checkCallback?.invoke()
                } catch (e: Exception) {
                    // DO nothing
                }
            }

            // The flag is left as it was when the connection drops. Only the hook is notified.
            override fun onBillingServiceDisconnected() {
                Log.v("Billing", "error")
                try {
                    checkCallback?.invoke()
                } catch (e: Exception) {
                    // DO nothing
                }

            }
        })
    }

    fun checkSubscriptionStatus(context: Context) {
        if (!Config.isPaid) return

        val wasEnabled = isSubscriptionEnabled()
        // Cleared first, so the flag ends true only if a matching purchase is found. For example,
        // if it was true and no purchase matches, it becomes false and updateSubscriptionStatus
        // fires once.
        setSubscriptionEnabled(false)

        val queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // -1: billing service disconnected, so reconnect
        if (queryPurchases.responseCode == -1)  {
            setSubscriptionEnabled(false)
            if (isSubscriptionEnabled() != wasEnabled) updateSubscriptionStatus?.invoke()
            // Reconnecting invokes checkCallback from the connection listener, so it is not called
            // on this branch.
            initBilling(context)
        } else {
            if (queryPurchases.purchasesList != null && queryPurchases.purchasesList.size > 0) {
                for (p in queryPurchases.purchasesList) {
                    if (p.sku == subscriptionId) {
                        setSubscriptionEnabled(true)
                        break
                    }
                }
            }
            if (isSubscriptionEnabled() != wasEnabled) updateSubscriptionStatus?.invoke()
            try {
                checkCallback?.invoke()
            } catch (e: Exception) {
                // DO nothing
            }
        }
    }
}
