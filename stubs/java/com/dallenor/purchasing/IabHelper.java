// Stand-in for the app store's in-app billing helper. The store's billing service is not rebuilt: this
// stand-in answers unpaid. Setup succeeds; a purchase flow ends at once in "billing unavailable" with no
// purchase; the inventory owns nothing except purchases that code among the tests has put in its private
// record of owned purchases (no method here adds one); consuming an owned purchase removes it.
// Listeners are called at once, on the calling thread.
package com.dallenor.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
	// Response codes of the billing API
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "IabHelper";

	// The stand-in store's record of owned, unconsumed purchases, by SKU.
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private boolean debugLog = false;
	private boolean setupDone = false;
	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// The key would check purchases coming back from a flow; this store sells none, so it is unused.
	public IabHelper(Context ctx, String base64PublicKey) {
	}
	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}
	public void startSetup(OnIabSetupFinishedListener listener) {
		if(disposed) throw new IllegalStateException("IabHelper was disposed of.");
		setupDone = true;
		logDebug("Setup done.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}
	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		disposed = true;
	}
	// A flow ends before launchPurchaseFlow returns, so no result is ever awaited: none is claimed.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		logDebug("Purchase of " + sku + ": billing unavailable.");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable: no purchase is possible here"), null);
	}
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		Inventory inv;
		synchronized(owned) {
			inv = new Inventory(owned);
		}
		logDebug("Inventory queried.");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		boolean removed;
		synchronized(owned) {
			Purchase p = owned.get(purchase.getSku());
			removed = p != null && p.getOriginalJson().equals(purchase.getOriginalJson());
			if(removed) owned.remove(purchase.getSku());
		}
		IabResult result;
		if(removed) {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		logDebug(result.toString());
		listener.onConsumeFinished(purchase, result);
	}
	private void checkSetupDone(String operation) {
		if(!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}
	private void logDebug(String msg) {
		if(debugLog) Log.d(TAG, msg);
	}
}
