// Stand-in for the Play billing client's purchase (not served), under the short member names that
// the code calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String mSku;
    private final String mToken;
    boolean acknowledged;

    Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    /** getOriginalJson */
    public String a() {
        try {
            return new JSONObject().put("productId", mSku).put("purchaseToken", mToken)
                    .put("purchaseState", 0).put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** getPurchaseState: 1 = purchased */
    public int b() {
        return 1;
    }

    /** getPurchaseToken */
    public String c() {
        return mToken;
    }

    /** getDeveloperPayload */
    public String d() {
        return "";
    }

    /** getSkus */
    public List<String> e() {
        return Collections.singletonList(mSku);
    }

    /** isAcknowledged */
    public boolean f() {
        return acknowledged;
    }
}
