// Stand-in for the Play billing client's product query (not served).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;

        /** setSkusList */
        public Builder b(List<String> skus) {
            mSkus = skus;
            return this;
        }

        /** setType */
        public Builder c(String type) {
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(mSkus);
        }
    }
}
