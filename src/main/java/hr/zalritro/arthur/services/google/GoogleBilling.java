/*
 * Connects the store's billing client to the app's BillingProvider and reports every result to
 * native code tagged "Google". create checks permission and store version, builds the client, then
 * init connects it and on success calls BillingManager.addSupported(1). Every store operation goes
 * through executeServiceRequest, which runs it at once or after a fresh connection and hands setup
 * failures to an IErrorHandler. pay stores its item in mLastItemId, which onPurchasesUpdated reads
 * and clears. Ids queued by queuePurchaseInfo wait in mRequestMap until requestPurchaseInfos
 * answers them and empties it.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.DiagnosticLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import billing.BillingProvider;
import util.Base64DecodeException;
import util.Base64Util;

public class GoogleBilling extends BillingProvider implements com.android.billingclient.api.PurchasesUpdatedListener
{
	/**
	 * Receives the response code when connection setup fails, so each caller can report the
	 * failure in its own terms.
	 */
	private interface IErrorHandler
	{
		void error(int errorCode);
	}

	/**
	 * Ids awaiting a price lookup; being a set, duplicate queue calls collapse to one request and
	 * one answer.
	 */
	private final HashSet<String> mRequestMap = new HashSet<>();

	private BillingManager mParent;
	private final BillingClient mBillingClient;
	/**
	 * A null value means no purchase flow is pending, and onPurchasesUpdated then ignores updates.
	 */
	private String mLastItemId;

	private GoogleBilling(Context context)
	{
		mBillingClient = BillingClient.e(context)
				.b()
				.c(this)
				.a();
	}

	private static boolean checkPermission(Context context)
	{
		return context.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED;
	}

	public static BillingProvider create(Context context, BillingManager parent)
	{
		if (!isSupported(context)) {
			// A null return tells the caller billing is unavailable. init here always returns
			// true, so this is the only null path in practice.
			return null;
		}

		BillingProvider provider = new GoogleBilling(context);
		if (!provider.init(parent))
			return null;
		return provider;
	}

	private void executeServiceRequest(Runnable runnable, IErrorHandler onError)
	{
		// When mBillingClient.c() is true the request runs synchronously; otherwise it waits for
		// setup, and a failed setup passes the code to onError instead.
		if (mBillingClient.c()) {
			runnable.run();
		} else {
			startServiceConnection(runnable, onError);
		}
	}

	private static void failInfo(String id)
	{
		// A failed info result carries null fields, a zero price and the store name.
		Natives.setInfoResult(false, id, null, null, null, 0, "Google");
	}

	private void failPayment(String itemId, String msg)
	{
		DiagnosticLog.info(this, "launchBillingFlow error " + msg);
		// The receipt argument is the literal string "null", not a null reference.
		Natives.setPaymentResult(false, itemId, "null", "PlayStore error: " + msg, "Google");
	}

	private void failPayment(String itemId, int errorCode)
	{
		failPayment(itemId, billingErrorMessage(errorCode));
	}

	private void getExistingPurchaseAsync(final String itemId)
	{
		executeServiceRequest(() ->
			mBillingClient.f("inapp", (result, purchases) -> {
				int responseCode = result.b();
				if (responseCode != 0) {
					failPayment(itemId, responseCode);
					return;
				}

				for (Purchase purchase : purchases) {
					if (purchase.e().contains(itemId)) {
						if (purchase.b() == 1)
							successfulPayment(purchase, "restored");
						return;
					}
				}

				failPayment(itemId, "SkuID does not exist on GooglePlay :" + itemId);
			})
		, responseCode -> failPayment(itemId, responseCode));
	}

	private static boolean isSupported(Context context)
	{
		if (!checkPermission(context))
			return false;

		boolean supported = false;
		try {
			PackageInfo pgInfo = context.getPackageManager().getPackageInfo("com.android.vending", 0);
			// A missing store package leaves supported false.
			supported = pgInfo.versionCode >= 3002300;
		}
		catch (PackageManager.NameNotFoundException ignored) {
		}

		return supported;
	}

	private static String billingErrorMessage(int errorCode)
	{
		switch (errorCode) {
		case -2:
			return "Feature not supported";
		case 5:
			return "Invalid arguments provided to the API (app not signed)";
		case 6:
			return "Fatal error during the API action";
		case 3:
			return "Billing API version is not supported for the type requested";
		case 7:
			return "Item is already owned";
		case 8:
			return "Failure to consume since item is not owned";
		case 4:
			return "Requested product is not available for purchase";
		case 0:
			return "OK";
		case -1:
			return "Service disconnected";
		case 2:
			return "Network connection is down";
		case 1:
			return "User canceled";
		default:
			return "Unknown error";
		}
	}


	// Base64 receipt, followed by '&' and the re-encoded developer payload when present
	@NonNull
	private String makeQuattroQuery(Purchase purchase)
	{
		final StringBuilder postData = new StringBuilder();
		String developerPayload = purchase.d();
		byte[] receipt = purchase.a().getBytes();
		postData.append(Base64Util.encode(receipt, false));

		if (!TextUtils.isEmpty(developerPayload)) {
			try {
				postData.append('&');
				byte[] payload = Base64Util.decode(developerPayload);
				postData.append(Base64Util.encode(payload, false));
			}
			catch (Base64DecodeException e) {
				DiagnosticLog.debug(e.getMessage());
			}
		}

		return postData.toString();
	}

	private void startServiceConnection(final Runnable executeOnSuccess, final IErrorHandler executeOnFail)
	{
		// Each call registers a new listener. A disconnect is only logged; the next
		// executeServiceRequest reconnects on demand.
		mBillingClient.h(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				DiagnosticLog.warn(GoogleBilling.this, "Billing service disconnected");
			}

			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				int responseCode = billingResult.b();
				DiagnosticLog.debug(this, "Billing setup finished. Response code: " + responseCode);

				if (responseCode == 0) {
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				else {
					if (executeOnFail != null) {
						executeOnFail.error(responseCode);
					}
				}
			}
		});
	}

	private void successfulPayment(Purchase purchase, String status)
	{
		// Reports once per product id in the purchase, each with the same query, which is rebuilt
		// on every iteration.
		for (String id : purchase.e()) {
			Natives.setPaymentResult(
				true,
				id,
				makeQuattroQuery(purchase),
				status,
				"Google"
			);
		}
	}

	@Override public void destroy()
	{
		try {
			// Errors while shutting down are logged and swallowed so destroy never throws.
			mBillingClient.b();
		}
		catch (Exception e) {
			DiagnosticLog.info(e.getLocalizedMessage());
		}
	}

	public String getName()
	{
		return "google_play";
	}

	@Override public boolean init(BillingManager parent)
	{
		mParent = parent;
		// Returns before setup completes, so the BillingManager learns of support only later,
		// through addSupported(1).
		startServiceConnection(
			() -> mParent.addSupported(1),
			errorCode -> DiagnosticLog.info("Error in Google Billing initialization: " + billingErrorMessage(errorCode)));
		return true;
	}

	@Override public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
	{
		if (mLastItemId == null) {
			DiagnosticLog.warn(this, "onPurchasesUpdated: pay was not called");
			return;
		}

		int responseCode = billingResult.b();
		// A purchase is considered only when the response is 0 and the list is non-null. Entries
		// whose b() is not 1 are skipped.
		if (responseCode == 0 && purchases != null) {
			for (final Purchase purchase : purchases) {
				if (purchase.b() != 1) {
					continue;
				}

				// When purchase.f() is true, success is reported directly and the method returns.
				// Otherwise the purchase is acknowledged first and reported from that callback.
				if (purchase.f()) {
					successfulPayment(purchase, null);
					return;
				}

				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.b()
					.b(purchase.c())
					.a();

				// The item is captured because mLastItemId is cleared below, before the
				// acknowledge callback can run.
				final String itemId = mLastItemId;
				mBillingClient.a(acknowledgePurchaseParams, acknowledgePurchaseResult -> {
					if (acknowledgePurchaseResult.b() != 0) {
						failPayment(itemId, acknowledgePurchaseResult.b());
						return;
					}
					successfulPayment(purchase, null);
				});
			}

			mLastItemId = null;
			return;
		}

		// Code 7 ("Item is already owned") is not treated as a failure. The existing purchase is
		// looked up and reported as restored.
		if (responseCode == 7) {
			DiagnosticLog.info(this, "onPurchasesUpdated - item already owned");
			getExistingPurchaseAsync(mLastItemId);
		}
		else {
			failPayment(mLastItemId, responseCode);
		}
		mLastItemId = null;
	}

	@Override public int pay(final String itemId, String iapID, String description, String currency, String countryCode, String userData, double price, double coinPrice, double usdPrice)
	{
		// Each call overwrites this, so callbacks from an earlier pay that are still pending will
		// use the newer item id.
		mLastItemId = itemId;
		executeServiceRequest(() -> {
			SkuDetailsParams skuDetailsParams = SkuDetailsParams.c()
				.b(Collections.singletonList(mLastItemId))
				.c("inapp")
				.a();
			mBillingClient.g(skuDetailsParams, (result, details) -> {
				if (result.b() != 0) {
					failPayment(mLastItemId, result.b());
					return;
				}

				if (details != null && details.size() != 0) {
					SkuDetails skuDetails = details.get(0);
					BillingFlowParams billingFlowParams = BillingFlowParams.a()
						.b(skuDetails)
						.a();

					// Without an activity the payment fails with code 5's message.
					Activity parent = mParent.getParentActivity();
					if (parent == null) {
						failPayment(mLastItemId, 5);
						return;
					}

					// Only launch errors are handled here. A successful flow reports back through
					// onPurchasesUpdated.
					int responseCode = mBillingClient.d(parent, billingFlowParams).b();
					if (responseCode != 0) {
						if (responseCode == 7) {
							getExistingPurchaseAsync(mLastItemId);
						}
						else {
							failPayment(mLastItemId, responseCode);
						}
					}
				}
				else {
					failPayment(mLastItemId, "querySkuDetailsAsync list is empty");
				}
			});
		}, errorCode -> failPayment(mLastItemId, errorCode));
		// Always returns 0; the real outcome is delivered asynchronously.
		return 0;

	}

	@Override public int queuePurchaseInfo(String itemId)
	{
		// Always returns 1; the id is only stored until requestPurchaseInfos runs.
		mRequestMap.add(itemId);
		return 1;
	}

	@Override public int requestPurchaseInfos()
	{
		executeServiceRequest(() -> {
			// This snapshot is taken when the request runs. Ids queued after it are still in
			// mRequestMap when the callback fires, so they receive failInfo.
			final ArrayList<String> skuList = new ArrayList<>(mRequestMap);
			SkuDetailsParams skuDetailsParams = SkuDetailsParams.c()
				.b(skuList)
				.c("inapp")
				.a();
			mBillingClient.g(skuDetailsParams, (result, skuDetailsList) -> {
				int responseCode = result.b();
				if (responseCode != 0) {
					DiagnosticLog.info(this, "requestPurchaseInfos failed: " + billingErrorMessage(responseCode));
					// signal error for all skus
					for (String id : mRequestMap) {
						failInfo(id);
					}
					mRequestMap.clear();
					return;
				}

				if (skuDetailsList != null) {
					for (SkuDetails skuDetails : skuDetailsList) {
						// The returned amount is divided by 1,000,000, so 1990000 becomes 1.99.
						double price = skuDetails.a() / 1000000.0;
						String currency = skuDetails.b();
						Natives.setInfoResult(true, skuDetails.c(), null, null, currency, price, "Google");
						// Removing each answered id leaves only the unanswered ones for the
						// failInfo loop.
						mRequestMap.remove(skuDetails.c());
					}
				}
				// signal error for all skus which are not in returned sku details
				for (String id : mRequestMap) {
					failInfo(id);
				}
				mRequestMap.clear();
			});
		}, errorCode -> {
			DiagnosticLog.info(this, "requestPurchaseInfo error: " + billingErrorMessage(errorCode));
			// signal error for all skus
			for (String id : mRequestMap) {
				failInfo(id);
			}
			mRequestMap.clear();
		});
		return 1;
	}

	@Override public int restoreTransactions()
	{
		// finishRestore is called exactly once on every path: on an error result, after the loop,
		// or on a connection failure. Each purchase whose b() is 1 is reported as restored.
		executeServiceRequest(() ->
			mBillingClient.f("inapp", (result, purchases) -> {
				if (result.b() != 0) {
					Natives.finishRestore();
					return;
				}

				for (final Purchase purchase : purchases) {
					if (purchase.b() == 1) {
						successfulPayment(purchase, "restored");
					}
				}
				Natives.finishRestore();
			})
		, errorCode -> {
			DiagnosticLog.info(this, "restoreTransactions error: " + billingErrorMessage(errorCode));
			Natives.finishRestore();
		});
		return 1;
	}
}
