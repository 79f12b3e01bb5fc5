package com.android.billingclient.api;

/**
 * Test-only control of the billing stand-in's store: what it sells, and whether a billing flow
 * ends paid. Main code has no way to do this.
 */
public final class PlayStore {
    public static void reset() {
        BillingClient.catalog.clear();
        BillingClient.owned.clear();
        BillingClient.paying = false;
    }

    public static void sells(String sku, long priceMicros, String currency) {
        BillingClient.catalog.put(sku, new SkuDetails(sku, priceMicros, currency));
    }

    public static void buyerPays() {
        BillingClient.paying = true;
    }
}
