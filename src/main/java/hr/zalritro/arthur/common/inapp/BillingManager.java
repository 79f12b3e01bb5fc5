/*
 * Keeps one billing manager per process that loads at most one store billing provider by
 * reflection and registers it as payment type 1. It tries a Google class first and a Huawei class
 * only if that fails. A bit mask of supported payment types gates each request: pay, purchase info
 * and restore calls reach the type 1 provider only when bit 1 is set, and otherwise results go
 * back through Natives. Until the singleton exists, onActivityResult and destroy return without
 * doing anything.
 */
package hr.zalritro.arthur.common.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import billing.BillingProvider;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;

public class BillingManager {
    private final Hashtable providers = new Hashtable();
    private WeakReference activityRef;
    /**
     * Bit mask of payment types: 1 when the store provider is in use, 2 when none was loaded;
     * removeSupported never leaves it at 0.
     */
    private int supportedMask;
    private static BillingManager instance;

    private BillingManager() {
        BillingProvider provider;

        AppClass app = AppClass.getInstance();
        provider =
                dynamicCreate("hr.zalritro.arthur.services.google.GoogleBilling", app);
        if (provider == null)
            provider =
                    dynamicCreate("hr.zalritro.arthur.services.huawei.HuaweiBilling", app);

        // With no provider the mask is 2, so pay for type 1 fails at the mask check and
        // queuePurchaseInfo answers at once without a store.
        if (provider == null) {
            supportedMask = 2;
            Natives.initBilling(this);
            return;
        }

        // Payment type 1 is served by the loaded store provider.
        providers.put(1, provider);
        supportedMask = 1;
        Natives.initBilling(this);
    }

    /**
     * Destroys each provider but leaves instance set, so a later instance() returns this same
     * object.
     */
    private void __destroy() {
        for (BillingProvider p : (Collection<BillingProvider>) providers.values())
            p.destroy();
    }

    public static void create() {
        if (instance == null)
            instance = new BillingManager();
    }

    public static void destroy() {
        if (instance != null)
            instance.__destroy();
    }

    /**
     * Calls a public static method that takes a Context on the named class. A missing class or
     * method, a null or non-boolean result, or any thrown exception all yield false.
     */
    private boolean dynamicCheckServices(String clsn, String method) {
        try {
            Class<?> cls = Class.forName(clsn);
            Method m =
                    cls.getMethod(
                            method, android.content.Context.class);
            Object ret = m.invoke(null, AppClass.getInstance());
            return (boolean) ret;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Expects a public static create(Context, BillingManager). Any reflection failure, or a result
     * that is not a BillingProvider, yields null.
     */
    private BillingProvider dynamicCreate(String clsn, Context ctx) {
        try {
            Class<?> cls = Class.forName(clsn);
            Method m =
                    cls.getMethod(
                            "create",
                            android.content.Context.class,
                            BillingManager.class);
            Object ret = m.invoke(null, ctx, this);
            return ret != null ? (BillingProvider) ret : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static BillingManager instance() {
        create();
        return instance;
    }

    /**
     * Each provider treats request code 6666 as a sign-in result and 6667 as a checkout result;
     * any other code is ignored.
     */
    public static void onActivityResult(int requestCode, Intent data) {
        if (instance == null) return;

        for (BillingProvider p : (Collection<BillingProvider>) instance.providers.values()) {
            if (requestCode == 6666)
                p.onSignIn(data);
            else if (requestCode == 6667)
                p.onCheckout(data);
        }
    }

    /**
     * Only type 1 is accepted, and it replaces the whole mask, so a mask of 2 becomes 1 rather
     * than 3.
     */
    public void addSupported(int type) {
        if (type == 1)
            supportedMask = type;
    }

    public void attachActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    public final Activity getParentActivity() {
        return activityRef == null ? null : (Activity) activityRef.get();
    }

    public boolean isAppStoreSupported(String id) {
        if ("google_play".equals(id))
            return dynamicCheckServices(
                    "hr.zalritro.arthur.services.google.Helpers",
                    "hasGoogleServices");
        else if ("huawei_app_gallery".equals(id))
            return dynamicCheckServices(
                    "hr.zalritro.arthur.services.huawei.Helpers",
                    "hasHuaweiServices");

        return false;
    }

    /**
     * Returns 0 after reporting a failed payment when the type's bit is clear or no provider is
     * stored under that type; otherwise it returns the provider's own result. Example: with mask 2
     * and paymentType 1, 2 & 1 is 0, so the first branch fails.
     */
    public int pay(
            int paymentType,
            String email,
            String account,
            String password,
            String ignore,
            String uniqueId,
            String productId,
            double amount,
            double fee,
            double vat) {
        if ((supportedMask & paymentType) == 0) {
            Natives.setPaymentResult(
                    false, email, "null", productId, uniqueId);
            return 0;
        }

        BillingProvider p =
                (BillingProvider) providers.get(paymentType);
        if (p == null) {
            Natives.setPaymentResult(
                    false, email, "null", productId, uniqueId);
            return 0;
        }

        return p.pay(
                email,
                account,
                password,
                ignore,
                uniqueId,
                productId,
                amount,
                fee,
                vat);
    }

    /**
     * Always returns 1. Info is reported as successful at once when bit 1 is clear, or after the
     * provider returns 0; if bit 1 is set but no provider exists, nothing is reported.
     */
    public int queuePurchaseInfo(String products) {
        if ((supportedMask & 1) != 0) {
            BillingProvider p =
                    (BillingProvider) providers.get(1);

            if (p != null && p.queuePurchaseInfo(products) == 0)
                Natives.setInfoResult(true, products, null, null, null, 0.0, null);
        } else Natives.setInfoResult(true, products, null, null, null, 0.0, null);

        return 1;
    }

    public void removeSupported(int type) {
        // Example: mask 1 with type 1 gives 0, which is reset to 2, so the mask is never empty.
        supportedMask &= ~type;
        if (supportedMask == 0)
            supportedMask = 2;
    }

    public int requestPurchaseInfos() {
        if ((supportedMask & 1) != 0) {
            BillingProvider p =
                    (BillingProvider) providers.get(1);
            if (p != null) return p.requestPurchaseInfos();
        }

        return 0;
    }

    /**
     * Always returns 0; the native restore is finished only when the type 1 provider exists and
     * its restore returns 0.
     */
    public int restoreTransactions() {
        if ((supportedMask & 1) != 0) {
            BillingProvider p =
                    (BillingProvider) providers.get(1);
            if (p != null && p.restoreTransactions() == 0) Natives.finishRestore();
        }

        return 0;
    }

    public int supportedTypes() {
        return supportedMask;
    }
}
