/*
 * A fluent builder that collects a fragment manager, a target fragment and a style, then shows a
 * new MyHmsPickerDialogFragment. setFragmentManager must be called before show, because show
 * passes the manager straight to DialogFragment.show.
 */
package com.quavonex.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a MyHmsPickerDialogFragment with the given style; its result goes to the target fragment.
 */
public class MyHmsPickerBuilder {

	private FragmentManager manager;
	private Fragment targetFragment;
	/**
	 * Left at -1 when no style is set, which the dialog takes as the dark defaults.
	 */
	private int styleResId = -1;

	public MyHmsPickerBuilder setFragmentManager(FragmentManager manager) {
		this.manager = manager;
		return this;
	}

	/**
	 * The fragment must implement MyHmsPickerDialogFragment.HmsPickerDialogHandler.
	 */
	public MyHmsPickerBuilder setTargetFragment(Fragment targetFragment) {
		this.targetFragment = targetFragment;
		return this;
	}

	public MyHmsPickerBuilder setStyleResId(int styleResId) {
		this.styleResId = styleResId;
		return this;
	}

	public void show() {
		MyHmsPickerDialogFragment fragment = MyHmsPickerDialogFragment.newInstance(styleResId);
		// The request code is 0; the dialog finds its handler only through getTargetFragment.
		fragment.setTargetFragment(targetFragment, 0);
		// The fixed tag "hms_dialog" lets callers find the open picker through findFragmentByTag.
		fragment.show(manager, "hms_dialog");
	}
}
