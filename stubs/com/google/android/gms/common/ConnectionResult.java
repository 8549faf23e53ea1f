// Stand-in for Play services' connection result (com.google.android.gms.common.ConnectionResult).
// It is not the real library: there are no Play services here, so a result never has a
// resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	/** Error code of a missing Play services package. */
	public static final int SERVICE_MISSING = 1;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	/** Always false: nothing here can resolve the failure. */
	public boolean hasResolution() {
		return false;
	}

	/** There is no resolution to start, so this always throws. */
	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("No resolution for error " + mErrorCode);
	}
}
