/*
 * Lists the help hints the toast library shows once each. Every constant carries the string
 * resource the library reads through getTextResId.
 */
package com.quavonex.androidtimer;

import com.andreabaccega.toastutorials.ToastManagers;

/**
 * The one-time help toasts that ToastManagers shows, each with its text.
 */
public enum HelpToasts implements ToastManagers.HelpToast {
	DRAG_YOUR_FINGER(R.string.help_drag_your_finger),
	SET_TIMER(R.string.help_set_timer);

	/**
	 * A string resource id, never the text itself.
	 */
	private final int textResId;

	private HelpToasts(int textResId) {
		this.textResId = textResId;
	}

	@Override
	public int getTextResId() {
		return textResId;
	}
}
