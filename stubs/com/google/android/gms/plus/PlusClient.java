// Stand-in for the Google+ client (com.google.android.gms.plus.PlusClient). It is not the real
// library and signs nobody in: there are no Play services here, so connect() always reports a
// failure without a resolution, posted on the main looper.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

	private PlusClient(Builder builder) {
		mFailedListener = builder.mFailedListener;
	}

	/** Reports onConnectionFailed (SERVICE_MISSING, no resolution) on a later main-loop turn. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
			}
		});
	}

	/** Never connected, so there is nothing to report. */
	public void disconnect() {
	}

	public static class Builder {

		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
				GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
			// The context and connection callbacks are dropped, so onConnected is never called,
			// while the library calls it once the client is connected.
			mFailedListener = connectionFailedListener;
		}

		/** No scopes are asked for anyway. */
		public Builder clearScopes() {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}
}
