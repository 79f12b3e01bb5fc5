// Stand-in for the Play billing client's listener of that name (not served).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult result);
}
