package com.android.billingclient.api

/** Test code only: makes the billing stand-in report (or stop reporting) an owned subscription. */
fun ownForTests(sku: String?) {
    BillingClient.ownedSkusForTests.clear()
    sku?.let { BillingClient.ownedSkusForTests.add(it) }
}
