// Stand-in for the analytics dispatcher (com.google.analytics.tracking.android.GAServiceManager).
// It is not the real library: there is nothing to dispatch, so the period is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

	private static GAServiceManager sInstance;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
		Log.d("AnalyticsStandIn", "dispatch period " + dispatchPeriodInSeconds + " s");
	}
}
