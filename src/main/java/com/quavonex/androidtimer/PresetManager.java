package com.quavonex.androidtimer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavonex.androidtimer.beans.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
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
		ArrayList<Timer> toRet = null;
		File dataFile = getDataFile(ctx);
		if (dataFile.exists()) {
			Reader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
				toRet = new Gson().fromJson(reader, new TypeToken<ArrayList<Timer>>() {
				}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (toRet == null) {
			toRet = new ArrayList<Timer>();
		}
		return toRet;
	}
}
