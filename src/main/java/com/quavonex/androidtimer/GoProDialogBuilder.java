/*
 * Builds the purchase prompt as an AlertDialog. The caller sets the go-pro listener first, then
 * calls build(). The positive button runs that listener, and the negative button has no listener,
 * so it only closes the dialog.
 */
package com.quavonex.androidtimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the upsell dialog shown when a feature needs the purchase. The go-pro button calls the
 * given listener; "not now" only closes the dialog.
 */
public class GoProDialogBuilder {

	private Context mContext;
	/**
	 * Stays null until setGoProOnClickListener is called. With a null listener the go-pro button
	 * also just closes the dialog.
	 */
	private DialogInterface.OnClickListener mGoProListener;

	public GoProDialogBuilder(Context ctx) {
		mContext = ctx;
	}

	public GoProDialogBuilder setGoProOnClickListener(DialogInterface.OnClickListener listener) {
		mGoProListener = listener;
		return this;
	}

	/**
	 * Every call creates a new dialog from the current listener, so a listener set after build()
	 * has no effect on dialogs already built.
	 */
	public AlertDialog build() {
		return new AlertDialog.Builder(mContext).setTitle(R.string.go_pro_title)
				.setMessage(R.string.go_pro_message)
				.setPositiveButton(R.string.go_pro_button, mGoProListener)
				.setNegativeButton(R.string.not_now, null).create();
	}
}
