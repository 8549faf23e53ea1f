// Stand-in for the analytics library's entry point (com.google.analytics.tracking.android). It is
// not the real library: it hands out trackers that send nothing and only log each hit.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** Returns a tracker for the given property id. */
	public Tracker getTracker(String trackingId) {
		// This makes a new tracker on every call, while the library keeps one tracker per tracking
		// id.
		return new Tracker(trackingId);
	}
}
