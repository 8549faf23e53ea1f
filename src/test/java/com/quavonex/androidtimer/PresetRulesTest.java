/*
 * Checks the rules for reading presets and for showing their durations. A missing or broken preset
 * file reads as an empty list. Saved presets come back in file order with their totals. Both the
 * in-app PresetAdapter and the widget's row factory show hours only for presets an hour or longer.
 */
package com.quavonex.androidtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quavonex.androidtimer.adapters.PresetAdapter;
import com.quavonex.androidtimer.androidwidgetstuff.PresetWidgetRemoteViewsService;
import com.quavonex.androidtimer.beans.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetRulesTest {

	/**
	 * Expected times for 3725 s, 65 s and 5 s: h:mm:ss from an hour up, m:ss below an hour, with
	 * minutes shown even when they are 0.
	 */
	private static final List<String> TIMES = Arrays.asList("1:02:05", "1:05", "0:05");

	private static void writePresets() throws Exception {
		Timer extended = new Timer("Tea", 3600);
		// 3600 + 125 gives a total of 3725 s, which the next test reads back.
		extended.addSeconds(125);
		PresetJobsTest.writePresets(extended, new Timer("Egg", 65), new Timer("Shot", 5));
	}

	private static String time(View row) {
		return ((TextView) row.findViewById(R.id.tv_time)).getText().toString();
	}

	@Test
	public void missingOrBrokenFileReadsAsNoPresets() throws Exception {
		// The preset file has not been written yet, so this is the missing-file case.
		assertTrue(PresetManager.reloadData(Host.app()).isEmpty());
		FileWriter w = new FileWriter(PresetManager.getDataFile(Host.app()));
		// Truncated JSON must also read as no presets and must not throw.
		w.write("[{\"label\":");
		w.close();
		assertTrue(PresetManager.reloadData(Host.app()).isEmpty());
	}

	@Test
	public void severalPresetsReadInOrderWithTheirTotals() throws Exception {
		writePresets();
		List<Timer> presets = PresetManager.reloadData(Host.app());
		assertEquals(3, presets.size());
		assertEquals(Arrays.asList("Tea", "Egg", "Shot"), Arrays.asList(presets.get(0).getLabel(),
				presets.get(1).getLabel(), presets.get(2).getLabel()));
		assertEquals(Arrays.asList(3725, 65, 5), Arrays.asList(presets.get(0).getTotalDurationInSeconds(),
				presets.get(1).getTotalDurationInSeconds(), presets.get(2).getTotalDurationInSeconds()));
	}

	@Test
	public void inAppListAndWidgetRowShowHoursOnlyWhenNeeded() throws Exception {
		writePresets();
		FrameLayout parent = new FrameLayout(Host.app());
		// The adapter is made straight from the context, with no page around it, and loads its
		// rows from the preset file.
		PresetAdapter list = new PresetAdapter(Host.app(), null);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric
				.setupService(PresetWidgetRemoteViewsService.class).onGetViewFactory(new Intent());
		List<String> inApp = new ArrayList<String>();
		List<String> widget = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			inApp.add(time(list.getView(i, null, parent)));
			// Each widget RemoteViews is applied into a real view, so its tv_time can be read like
			// the in-app row.
			widget.add(time(rows.getViewAt(i).apply(Host.app(), parent)));
		}
		assertEquals(TIMES, inApp);
		assertEquals(TIMES, widget);
	}
}
