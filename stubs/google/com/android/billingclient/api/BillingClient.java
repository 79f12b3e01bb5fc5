// Stand-in for the Play billing client (com.android.billingclient, not served), under the short
// member names that the code calls. It plays a store that sells nothing: products are known and a
// billing flow completes only when a test has put them into `catalog` and set `paying`, which no
// main code does. Otherwise every purchase ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    static boolean paying;
    static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    /** isReady */
    public boolean c() {
        return mReady;
    }

    /** startConnection */
    public void h(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(0));
    }

    /** endConnection */
    public void b() {
        mReady = false;
    }

    /** queryPurchasesAsync */
    public void f(String skuType, PurchasesResponseListener listener) {
        if (!mReady) {
            listener.onQueryPurchasesResponse(new BillingResult(-1), new ArrayList<>());
            return;
        }
        synchronized (owned) {
            listener.onQueryPurchasesResponse(new BillingResult(0), new ArrayList<>(owned));
        }
    }

    /** querySkuDetailsAsync */
    public void g(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!mReady) {
            listener.onSkuDetailsResponse(new BillingResult(-1), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String id : params.skus)
            if (catalog.containsKey(id))
                found.add(catalog.get(id));
        listener.onSkuDetailsResponse(new BillingResult(0), found);
    }

    /** launchBillingFlow: the buyer's answer comes through the PurchasesUpdatedListener. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (!mReady)
            return new BillingResult(-1);
        String id = params.sku.c();
        synchronized (owned) {
            for (Purchase p : owned)
                if (p.e().contains(id))
                    return new BillingResult(7);
        }
        if (!paying) {
            mListener.onPurchasesUpdated(new BillingResult(1), null);
            return new BillingResult(0);
        }
        Purchase purchase = new Purchase(id, UUID.randomUUID().toString());
        synchronized (owned) {
            owned.add(purchase);
        }
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        mListener.onPurchasesUpdated(new BillingResult(0), bought);
        return new BillingResult(0);
    }

    /** acknowledgePurchase */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (owned) {
            for (Purchase p : owned)
                if (p.c().equals(params.token)) {
                    p.acknowledged = true;
                    listener.onAcknowledgePurchaseResponse(new BillingResult(0));
                    return;
                }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(8));
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        /** enablePendingPurchases */
        public Builder b() {
            return this;
        }

        /** setListener */
        public Builder c(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /** build */
        public BillingClient a() {
            return new BillingClient(mListener);
        }
    }
}
