// Stand-in for the analytics tracker (com.google.analytics.tracking.android.Tracker). It is not
// the real library: it sends nothing over the network and only logs each hit.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "AnalyticsStandIn";

	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendView(String appScreen) {
		Log.d(TAG, mTrackingId + " view " + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, mTrackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTransaction(Transaction transaction) {
		Log.d(TAG, mTrackingId + " transaction " + transaction);
	}
}
