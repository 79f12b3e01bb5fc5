/*
 * Drives BillingManager through purchase, restore and product-info requests against a Robolectric
 * Play Store whose presence and payment outcome each test chooses, and reads what reached the
 * engine from EngineTrace. The @Before method resets the store and lists premium at 1990000 in
 * EUR, which the engine later sees as 1.99. playStore then drops any earlier BillingManager,
 * starts the app and clears the trace. Every test calls playStore before touching
 * BillingManager.instance(), so the manager it uses belongs to this test's app start.
 */
package hr.zalritro.arthur.services.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;
import hr.zalritro.arthur.common.inapp.BillingManager;

/**
 * The engine asks BillingManager, as it does through Natives.initBilling; the Play Store is the
 * billing stand-in, which sells "premium" for 1.99 EUR.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private Application app;

    /** The Play Store that GoogleBilling requires: installed, recent enough, billing allowed. */
    private void playStore(boolean installed) throws Exception {
        // With installed false no vending package exists, which is what
        // withoutThePlayStoreNothingIsSold relies on; the billing permission is granted in both
        // cases.
        if (installed) {
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            store.versionCode = 3002300;
            shadowOf(app.getPackageManager()).installPackage(store);
        }
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        // Nulling the private static instance field removes the manager left by an earlier test
        // before the app is started again.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StartTest.start();
        // Cleared after start, so the assertions see only the calls made by the test itself.
        EngineTrace.clear();
    }

    private static int pay() {
        // The tests ignore the returned int and judge the outcome from the trace; "order-1" and
        // "premium" reappear in the result expected when no Play Store is installed.
        return BillingManager.instance().pay(1, "premium", "", "", "", "order-1", "premium", 1.99, 0, 0);
    }

    @Before
    public void store() {
        app = RuntimeEnvironment.getApplication();
        // Reset comes first so products and a paying buyer from an earlier test do not carry over.
        PlayStore.reset();
        PlayStore.sells("premium", 1990000, "EUR");
    }

    @Test
    public void purchaseEndsUnpaidAndRestoreFindsNothing() throws Exception {
        playStore(true);
        // Without buyerPays the store answers with a user cancel, which reaches the engine as
        // status 0 with the PlayStore error text.
        pay();
        BillingManager.instance().restoreTransactions();

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("setPaymentResult(0, premium, null, PlayStore error: User canceled, Google)"));
        assertTrue(trace, trace.contains("finishRestore()"));
        // Neither the purchase nor the restore may report status 1.
        assertFalse(trace, trace.contains("setPaymentResult(1"));
    }

    @Test
    public void paidPurchaseIsHandedToTheEngineAndRestored() throws Exception {
        playStore(true);
        PlayStore.buyerPays();
        pay();
        BillingManager.instance().restoreTransactions();

        String trace = EngineTrace.text();
        String receipt = "eyJwcm9kdWN0SWQiOiJwcmVtaXVtIiwi"; // Base64 of {"productId":"premium",...
        // Only the status, product and start of the receipt are compared.
        assertTrue(trace, trace.contains("setPaymentResult(1, premium, " + receipt));
        // The restored purchase must be the line directly before finishRestore, so the restore
        // hands over the purchase before it finishes.
        assertTrue(trace, trace.contains(", restored, Google)\nfinishRestore()"));
    }

    @Test
    public void productInfoReachesTheEngine() throws Exception {
        playStore(true);
        BillingManager.instance().queuePurchaseInfo("premium");
        BillingManager.instance().queuePurchaseInfo("gold");
        BillingManager.instance().requestPurchaseInfos();

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("setInfoResult(1, premium, null, null, EUR, 1.99, Google)"));
        // gold is not listed in the store, so it comes back with status 0, null fields and price
        // 0.
        assertTrue(trace, trace.contains("setInfoResult(0, gold, null, null, null, 0, Google)"));
    }

    @Test
    public void withoutThePlayStoreNothingIsSold() throws Exception {
        playStore(false);
        PlayStore.buyerPays();
        pay();

        // Without the store the failure carries the product and order ids instead of an error text
        // and platform name.
        assertTrue(EngineTrace.text().contains("setPaymentResult(0, premium, null, premium, order-1)"));
    }
}
