// Stand-in for the Play billing client's result (not served): b() is the response code.
package com.android.billingclient.api;

public class BillingResult {
    private final int mCode;

    BillingResult(int code) {
        mCode = code;
    }

    public int b() {
        return mCode;
    }
}
