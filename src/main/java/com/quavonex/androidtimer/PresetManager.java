/*
 * Loads the saved presets from presets.json in the app's files directory as a list of Timer beans,
 * decoded with Gson. getDataFile is the single place that names the file, and the backup agent
 * reuses it. Every failure path ends in an empty, mutable list rather than null.
 */
package com.quavonex.androidtimer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads the saved presets. PresetAdapter.persist writes the whole list as JSON to the same file.
 */
public class PresetManager {

	public static File getDataFile(Context ctx) {
		return new File(ctx.getFilesDir(), "presets.json");
	}

	/**
	 * Reads the preset list from the data file. A missing or unreadable file gives an empty list.
	 */
	public static ArrayList<Timer> reloadData(Context ctx) {
		// Stays null when the file is missing, unreadable or invalid, so the fallback below covers
		// all three cases.
		ArrayList<Timer> toRet = null;
		File dataFile = getDataFile(ctx);
		if (dataFile.exists()) {
			try {
				// readFile gives null when the file cannot be read, and Gson gives null for it.
				toRet = new Gson().fromJson(TimerService.readFile(dataFile), new TypeToken<ArrayList<Timer>>() {
				}.getType());
			} catch (JsonParseException e) {
				// Malformed JSON is only logged; the method then returns an empty list, so a
				// corrupt file looks the same as having no presets.
				e.printStackTrace();
			}
		}
		// Callers can add presets to the result straight away, because it is never null.
		if (toRet == null) {
			toRet = new ArrayList<Timer>();
		}
		return toRet;
	}
}
