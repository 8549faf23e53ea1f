/*
 * Builds a dialog that shows a web page, loaded with the app's package name as a query parameter,
 * above a +1 button for the app's store page. The Plus client is built and connect() is called
 * before the button is initialized with it. A failed connection that has a resolution starts that
 * resolution under code 1025. onActivityResult then reconnects on success, or re-initializes the
 * button after a +1 flow started under code 1026. The client is disconnected in onDestroy.
 */
package com.quavonex.crosspromotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;

public class CrossPromotionDialogFragment extends DialogFragment implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		PlusOneButton.OnPlusOneClickListener {
	
	private PlusClient mPlusClient;
	private PlusOneButton mPlusOneButton;
	private WebView mWebView;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must run before initPlusOneButton, because the button is initialized with mPlusClient
		// and would otherwise receive null.
		initPlusClient();
		
		View mView = getActivity().getLayoutInflater().inflate(R.layout.crosspromotion_layout, null);
		mPlusOneButton = (PlusOneButton) mView.findViewById(R.id.xpromo_plusonebtn);
		initPlusOneButton();
		
		mWebView = (WebView) mView.findViewById(R.id.xpromo_webview);
		// JavaScript is enabled and the page load starts here, so the page begins loading before
		// the dialog is shown.
		initWebView();
		
		Dialog toRet = new AlertDialog.Builder(getActivity())
			.setView(mView)
			.create();
		
		return toRet;
	}

	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.loadUrl(String.format("https://crosspromo.example/?pname=%s", mWebView.getContext().getPackageName()));
	}

	/**
	 * Matched in onActivityResult. It differs from REQUEST_CODE_PLUSONE (1026), so the two kinds
	 * of result can be told apart.
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 1025;

	private void initPlusOneButton() {
		mPlusOneButton.initialize(mPlusClient, String.format("https://market.android.com/details?id=%s",getActivity().getPackageName()), CrossPromotionDialogFragment.this);
		
	}

	private void initPlusClient() {
		// The fragment is both the connection and the failure callback, so onConnected,
		// onDisconnected and onConnectionFailed below all receive this client's events.
		mPlusClient = new PlusClient.Builder(getActivity(), this, this)
				.clearScopes().build();		
		mPlusClient.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPlusClient.disconnect();
	}

	@Override
	public void onConnected(Bundle b) {
		Log.d("onPlusOne", "onConnected");
	}

	@Override
	public void onDisconnected() {
		Log.d("onPlusOne", "onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				// The resolution's result comes back through onActivityResult with
				// REQUEST_CODE_RESOLVE_ERR.
				result.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the code simply tries to connect again.
				mPlusClient.connect();
			}
		}
	}
	
	private static final int REQUEST_CODE_PLUSONE = 1026;
	@Override
	public void onPlusOneClick(Intent plusOneClickIntent) {
		Log.d("onPlusOne", "onPlusOneClick" + plusOneClickIntent);
		startActivityForResult(plusOneClickIntent, REQUEST_CODE_PLUSONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resolution that was cancelled (not RESULT_OK) leaves the client unconnected, and no
		// retry is made.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == Activity.RESULT_OK) {
			mPlusClient.connect();
		} else if(requestCode == REQUEST_CODE_PLUSONE) {
			// Re-initializes the button with the same client and URL once the +1 activity returns.
			initPlusOneButton();
			Log.d("onPlusOne", "fragment onActivity result plusone");
		}
	}


}
