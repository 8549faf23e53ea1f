// Stand-in for the billing helper's purchase (com.android.vending.billing.Purchase). It is not
// the real library: a plain holder of the sku; no order, token or signature exists here.
package com.android.vending.billing;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
