// Stand-in for the help-toast manager (com.andreabaccega.toastutorials.ToastManagers). It is not
// the real library: it shows each help toast once only, and remembers which were shown in a
// SharedPreferences file of its own ("toastutorials"), so across runs too.
package com.andreabaccega.toastutorials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

public class ToastManagers {

	/** A help toast, remembered by name(), with the string resource of its text. */
	public interface HelpToast {
		String name();

		int getTextResId();
	}

	private static final String PREFS_NAME = "toastutorials";

	private final SharedPreferences mPrefs;

	public ToastManagers(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The first time, shows the help toast with its arrow pointing at x, y and returns it. Later
	 * calls show nothing and return null.
	 */
	public Toast showHelpToast(Activity activity, HelpToast helpToast,
			ToastView.ArrowPosition arrowPosition, int x, int y) {
		if (!markShown(helpToast)) {
			return null;
		}
		Toast toast = ToastBuilder.xYpointerToast(activity, arrowPosition, x, y,
				activity.getString(helpToast.getTextResId()));
		toast.show();
		return toast;
	}

	/**
	 * The first time, shows the help toast with its arrow pointing at the view and returns it.
	 * Later calls show nothing and return null.
	 */
	public Toast showHelpToast(Activity activity, HelpToast helpToast,
			ToastView.ArrowPosition arrowPosition, View view) {
		if (!markShown(helpToast)) {
			return null;
		}
		Toast toast = ToastBuilder.pointerToast(activity, arrowPosition, view,
				activity.getString(helpToast.getTextResId()));
		toast.show();
		return toast;
	}

	/** Records the toast as shown; false when it had been shown before. */
	private boolean markShown(HelpToast helpToast) {
		if (mPrefs.getBoolean(helpToast.name(), false)) {
			return false;
		}
		mPrefs.edit().putBoolean(helpToast.name(), true).commit();
		return true;
	}
}
