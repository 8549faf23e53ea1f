// Stand-in for the billing helper's result (com.android.vending.billing.IabResult). It is not the
// real library: a plain holder of a response code and a message; response 0 is success.
package com.android.vending.billing;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The message is kept as given, while the library's IabResult appends the response
		// description to it.
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
