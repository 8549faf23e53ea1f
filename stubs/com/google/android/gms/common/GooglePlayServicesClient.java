// Stand-in for Play services' client callbacks
// (com.google.android.gms.common.GooglePlayServicesClient). It is not the real library: it only
// declares the two callback interfaces the PlusClient stand-in reports to.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
