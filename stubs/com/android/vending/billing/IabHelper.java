// Stand-in for the Play Store in-app billing helper (com.android.vending.billing.IabHelper).
// It is not the real library: there is no store and no billing service here. It answers unpaid:
// setup succeeds, the inventory owns nothing and a purchase flow fails. It holds no key. Only a
// test's own call to setOwnedForTesting can mark a sku owned. Every listener is called at once,
// on the calling thread, before the method returns.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	/** Response code of a purchase of an item that is already owned. */
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** Response code given when there is no store to buy from. */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> sOwnedSkus = new HashSet<String>();

	/**
	 * The context is ignored and no key is taken, while the library's helper takes a context and a
	 * public key and binds to the billing service.
	 */
	public IabHelper(Context context) {
	}

	/**
	 * Marks a sku owned or not owned for every helper in this process. Only tests call this; the
	 * set starts empty and nothing else fills it.
	 */
	public static void setOwnedForTesting(String sku, boolean owned) {
		synchronized (sOwnedSkus) {
			if (owned) {
				sOwnedSkus.add(sku);
			} else {
				sOwnedSkus.remove(sku);
			}
		}
	}

	private static boolean isOwned(String sku) {
		synchronized (sOwnedSkus) {
			return sOwnedSkus.contains(sku);
		}
	}

	/** Reports a successful setup. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful (stand-in, no store)."));
	}

	/** Reports success with an inventory that holds only the skus marked owned. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (sOwnedSkus) {
			inventory = new Inventory(sOwnedSkus);
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	/**
	 * Starts no activity. An owned sku fails with response 7 (item already owned); any other sku
	 * fails with response 3 because there is no store here.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		IabResult result;
		if (isOwned(sku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing unavailable: there is no store here.");
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/** No activity is ever started by this helper, so no result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The library's helper returns true for the request code of its own purchase flow and
		// handles that result, and false otherwise.
		return false;
	}

	/** There is nothing to release. */
	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
