/*
 * Shows the settings screen by inflating the preference XML into the framework's list-based
 * PreferenceActivity. The values it writes are read later through PreferencesManager.
 */
package com.quavonex.androidtimer;

import android.os.Bundle;

/**
 * The settings screen opened from the menu. It shows res/xml/preferences.xml, whose values
 * PreferencesManager reads.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on the activity, and the annotation keeps that
	 * warning quiet.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
