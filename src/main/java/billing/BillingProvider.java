package billing;

import android.content.Intent;

import hr.zalritro.arthur.common.inapp.BillingManager;

/**
 * A store that BillingManager hands payments to. Results go to the engine through Natives; a call
 * that returns 0 leaves the reporting to BillingManager.
 */
public abstract class BillingProvider {
    public abstract boolean init(BillingManager parent);

    public abstract void destroy();

    public abstract int pay(String itemId, String iapID, String description, String currency, String countryCode,
                            String userData, double price, double coinPrice, double usdPrice);

    public abstract int queuePurchaseInfo(String itemId);

    public abstract int requestPurchaseInfos();

    public abstract int restoreTransactions();

    /**
     * The result of a sign-in activity (request code 6666); a store that signs in itself ignores it.
     */
    public void onSignIn(Intent data) {
    }

    /**
     * The result of a checkout activity (request code 6667); a store that checks out itself ignores it.
     */
    public void onCheckout(Intent data) {
    }
}
