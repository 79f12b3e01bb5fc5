// Stand-in for the Play billing client's product details (not served).
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final long mPriceMicros;
    private final String mCurrency;

    SkuDetails(String sku, long priceMicros, String currency) {
        mSku = sku;
        mPriceMicros = priceMicros;
        mCurrency = currency;
    }

    /** getPriceAmountMicros */
    public long a() {
        return mPriceMicros;
    }

    /** getPriceCurrencyCode */
    public String b() {
        return mCurrency;
    }

    /** getSku */
    public String c() {
        return mSku;
    }
}
