// Stand-in for the Play billing client's acknowledgement request (not served).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String token;

    private AcknowledgePurchaseParams(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String mToken;

        /** setPurchaseToken */
        public Builder b(String token) {
            mToken = token;
            return this;
        }

        /**
         * This accepts a null token, whereas the billing library's build throws
         * IllegalArgumentException.
         */
        public AcknowledgePurchaseParams a() {
            return new AcknowledgePurchaseParams(mToken);
        }
    }
}
