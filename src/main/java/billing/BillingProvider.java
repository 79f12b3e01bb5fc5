package billing;

import android.content.Intent;

import hr.zalritro.arthur.common.inapp.BillingManager;

/**
 * A store that BillingManager routes payments to. Results reach the engine asynchronously through
 * Natives; the returned ints are only the immediate answer.
 */
public abstract class BillingProvider {
    public abstract boolean init(BillingManager parent);

    public abstract void destroy();

    public abstract int pay(String itemId, String iapID, String description, String currency, String countryCode,
                            String userData, double price, double coinPrice, double usdPrice);

    public abstract int queuePurchaseInfo(String itemId);

    public abstract int requestPurchaseInfos();

    public abstract int restoreTransactions();

    /** Result of the store's sign-in activity (request code 6666). */
    public void onSignIn(Intent data) {
    }

    /** Result of the store's checkout activity (request code 6667). */
    public void onCheckout(Intent data) {
    }
}
