// Stand-in for the billing helper's inventory (com.android.vending.billing.Inventory). It is not
// the real library: it holds a purchase for each sku that was marked owned, and nothing else.
package com.android.vending.billing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory(Collection<String> ownedSkus) {
		for (String sku : ownedSkus) {
			mPurchases.put(sku, new Purchase(sku));
		}
	}

	/** True only when the sku was marked owned. */
	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
}
