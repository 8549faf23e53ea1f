// Stand-in for the billing helper's inventory (com.android.vending.billing.Inventory). It is not
// the real library: it holds the skus that were marked owned, and nothing else.
package com.android.vending.billing;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> mOwnedSkus;

	Inventory(Collection<String> ownedSkus) {
		mOwnedSkus = new HashSet<String>(ownedSkus);
	}

	/** True only when the sku was marked owned. */
	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}
}
