// Stand-in for the Play billing client's purchase request (not served).
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails sku;

    private BillingFlowParams(SkuDetails sku) {
        this.sku = sku;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mSku;

        /** setSkuDetails */
        public Builder b(SkuDetails sku) {
            mSku = sku;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(mSku);
        }
    }
}
