// Stand-in for the analytics transaction (com.google.analytics.tracking.android.Transaction). It
// is not the real library: a plain holder of the values a Tracker stand-in logs.
package com.google.analytics.tracking.android;

public class Transaction {

	private final String mTransactionId;
	private final long mTotalCostInMicros;
	private final long mShippingCostInMicros;

	private Transaction(Builder builder) {
		mTransactionId = builder.mTransactionId;
		mTotalCostInMicros = builder.mTotalCostInMicros;
		mShippingCostInMicros = builder.mShippingCostInMicros;
	}

	@Override
	public String toString() {
		return mTransactionId + " total " + mTotalCostInMicros + " shipping " + mShippingCostInMicros
				+ " (micros)";
	}

	/**
	 * Only the id, total and shipping cost are kept, while the library's builder also takes
	 * affiliation, tax and currency, and its transactions take items.
	 */
	public static class Builder {

		private final String mTransactionId;
		private final long mTotalCostInMicros;
		private long mShippingCostInMicros;

		public Builder(String transactionId, long totalCostInMicros) {
			mTransactionId = transactionId;
			mTotalCostInMicros = totalCostInMicros;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			mShippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}
}
