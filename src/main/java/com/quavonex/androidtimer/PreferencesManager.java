/*
 * Typed getters over the default SharedPreferences, which the settings screen also writes. Each
 * getter applies its own default when the key is absent. The snooze-by-proximity and
 * snooze-by-orientation options default off; camera, volume buttons and vibration default on. The
 * purchase flag is the only value this class writes.
 */
package com.quavonex.androidtimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Reads the values of the preferences screen from the default SharedPreferences, and keeps the
 * purchase flag there too.
 */
public class PreferencesManager {

	/**
	 * These keys must match the keys in the settings XML, or every getter silently returns its
	 * default.
	 */
	private static final String KEY_SNOOZE_BY_PROXIMITY = "snooze_by_proximity";
	private static final String KEY_SNOOZE_BY_ORIENTATION = "snooze_by_orientation";
	private static final String KEY_SNOOZE_BY_CAMERA = "snooze_by_camera";
	private static final String KEY_SNOOZE_BY_VOLUME_BTNS = "snooze_by_volume_btns";
	private static final String KEY_DEFAULT_RINGTONE = "default_ringtone";
	private static final String KEY_ALERT_VOLUME = "alert_volume";
	private static final String KEY_VIBRATION = "vibration";
	private static final String KEY_NOTIFICATION_UPDATE_INTERVAL = "notification_update_interval";
	private static final String KEY_PURCHASED = "purchased";

	private SharedPreferences mPrefs;

	public PreferencesManager(Context ctx) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public boolean getPurchasedState() {
		return mPrefs.getBoolean(KEY_PURCHASED, false);
	}

	public void setPurchasedState(boolean purchased) {
		// commit() writes to disk before returning, so a PreferencesManager created right
		// afterwards reads the new flag.
		mPrefs.edit().putBoolean(KEY_PURCHASED, purchased).commit();
	}

	public boolean isSnoozeByProximityEnabled() {
		return mPrefs.getBoolean(KEY_SNOOZE_BY_PROXIMITY, false);
	}

	public boolean isSnoozeByOrientationEnabled() {
		return mPrefs.getBoolean(KEY_SNOOZE_BY_ORIENTATION, false);
	}

	public boolean isSnoozeByCameraEnabled() {
		return mPrefs.getBoolean(KEY_SNOOZE_BY_CAMERA, true);
	}

	public boolean isSnoozeByVolumeBtnsEnabled() {
		return mPrefs.getBoolean(KEY_SNOOZE_BY_VOLUME_BTNS, true);
	}

	/**
	 * The ringtone URI chosen on the preferences screen, or null when none was chosen.
	 */
	public String getDefaultRingtone() {
		String uri = mPrefs.getString(KEY_DEFAULT_RINGTONE, null);
		// An empty stored string counts as no choice, so callers only need to check for null.
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		return uri;
	}

	/**
	 * The alert volume as a percentage. The screen only offers values below 100.
	 */
	public int getAlertVolume() {
		// The value is stored as a string and parsed here. With no stored value the result is 75.
		return Integer.parseInt(mPrefs.getString(KEY_ALERT_VOLUME, "75"));
	}

	public boolean isVibrationEnabled() {
		return mPrefs.getBoolean(KEY_VIBRATION, true);
	}

	/**
	 * Seconds between two updates of the running timers' notifications.
	 */
	public int getNotificationUpdateInterval() {
		// With no stored value the interval is 10 seconds.
		return Integer.parseInt(mPrefs.getString(KEY_NOTIFICATION_UPDATE_INTERVAL, "10"));
	}
}
