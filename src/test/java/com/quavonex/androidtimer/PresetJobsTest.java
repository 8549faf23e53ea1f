/*
 * Drives the preset features end to end: saving a running timer as a preset, starting a preset
 * from a page, deleting one, backup requests and the home-screen widget. Presets are checked in
 * four places: the file PresetManager reads, each page's list, the widget's row factory and a
 * freshly launched activity. Helpers find pages, lists and dialogs and tap them the way a user
 * would, then idle so posted work runs. The pro purchase is switched on inside some tests and
 * reset after each one.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.internal.widget.IRemoteViewsFactory;
import com.google.gson.Gson;
import com.quavonex.androidtimer.adapters.PresetAdapter;
import com.quavonex.androidtimer.androidwidgetstuff.PresetWidgetRemoteViewsService;
import com.quavonex.androidtimer.androidwidgetstuff.WidgetProvider;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.TimerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetJobsTest {

	@After
	public void unpaid() throws Exception {
		// Pro ownership is switched on inside some tests, so it is reset here to make each test
		// start unpaid.
		IabHelper.setOwnedForTesting("proversion", false);
		// rows is only set when a test called widgetRows, so tests without a widget skip this.
		if (rows != null) {
			// Releases the factory bound in widgetRows, with the same intent that bound it.
			rows.onDestroy(rowsIntent);
		}
	}

	static void writePresets(Timer... presets) throws Exception {
		// Writes the same file that PresetManager.reloadData reads, so a test can start with
		// presets already on disk.
		FileWriter w = new FileWriter(PresetManager.getDataFile(Host.app()));
		w.write(new Gson().toJson(Arrays.asList(presets)));
		w.close();
	}

	static TimerFragment page(MainActivity a, int i) throws Exception {
		return Host.pages(a).getItem(i);
	}

	static ListView listView(TimerFragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	static PresetAdapter list(TimerFragment f) {
		return (PresetAdapter) listView(f).getAdapter();
	}

	static void tapPreset(TimerFragment f, int pos) {
		ListView lv = listView(f);
		// Builds the row view for pos and passes it to performItemClick, with pos used both as
		// position and as id, as a real tap would.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Host.idle();
	}

	static AlertDialog dialog() {
		// Returns the most recent dialog shown, so each call must come right after the click that
		// opens the dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	static void ok(AlertDialog d) {
		// Confirms with the positive button, then idles so the work that button posts has finished
		// before the asserts.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Kept per test instance so that unpaid() can destroy the bound factory after the test.
	 */
	private Intent rowsIntent;
	private IRemoteViewsFactory rows;

	/** Binds the widget's rows service as the launcher does and returns its factory binder. */
	IRemoteViewsFactory widgetRows(int widgetId) {
		rowsIntent = new Intent(Host.app(), PresetWidgetRemoteViewsService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// onBind returns the raw binder, and asInterface wraps it so the test calls getCount and
		// getViewAt as the launcher does.
		rows = IRemoteViewsFactory.Stub.asInterface(
				Robolectric.setupService(PresetWidgetRemoteViewsService.class).onBind(rowsIntent));
		return rows;
	}

	static List<Timer> stored() {
		return PresetManager.reloadData(Host.app());
	}

	// Job 9
	@Test
	public void saveRunningTimerAsPresetReachesEveryListAndNextStart() throws Exception {
		Host.startTimerService().addTimer(running("Tea", 3725, 0));
		MainActivity a = Host.launchMain(null);
		IRemoteViewsFactory widget = widgetRows(1);
		// Before the save the widget lists nothing, so the later count of 1 can only come from the
		// new preset.
		assertEquals(0, widget.getCount());
		page(a, 0).getView().findViewById(R.id.btn_savepreset).performClick();
		AlertDialog d = dialog();
		View v = d.getWindow().getDecorView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.tv_hours).getVisibility());
		// 3725 s splits into 1 h, 2 min and 5 s. Minutes and seconds are padded to two digits and
		// hours are not, giving "1", "02", "05".
		assertEquals(Arrays.asList("1", "02", "05", "Tea"), Arrays.asList(text(v, R.id.tv_hours),
				text(v, R.id.tv_minutes), text(v, R.id.tv_seconds), text(v, R.id.et_label)));
		((EditText) d.findViewById(R.id.et_label)).setText("Tea break");
		ok(d);

		assertEquals("Tea break", stored().get(0).getLabel());
		assertEquals(3725, stored().get(0).getTotalDurationInSeconds());
		assertEquals("Tea break", list(page(a, 0)).getItem(0).getLabel());
		assertEquals("Tea break", list(page(a, 1)).getItem(0).getLabel());
		// The factory reports new rows only after onDataSetChanged, which is the launcher's
		// refresh call.
		widget.onDataSetChanged();
		assertEquals(1, widget.getCount());
		// A fresh activity reads presets from the file, so this proves the preset was saved, not
		// just held in memory.
		MainActivity again = Host.launchMain(null);
		assertEquals("Tea break", list(page(again, 0)).getItem(0).getLabel());
	}

	@Test
	public void saveUnderAnHourHidesHoursKeepsEachLabelAndFourthNeedsPro() throws Exception {
		Host.startTimerService().addTimer(running("Egg", 125, 0));
		MainActivity a = Host.launchMain(null);
		View save = page(a, 0).getView().findViewById(R.id.btn_savepreset);
		// 125 s is 2 min 5 s, under an hour, so the hours field is GONE and minutes still show as
		// "02".
		for (int i = 1; i <= 3; i++) {
			save.performClick();
			AlertDialog d = dialog();
			View v = d.getWindow().getDecorView();
			assertEquals(View.GONE, v.findViewById(R.id.tv_hours).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.tv_minutes).getVisibility());
			assertEquals("02 05", text(v, R.id.tv_minutes) + " " + text(v, R.id.tv_seconds));
			((EditText) d.findViewById(R.id.et_label)).setText("Egg " + i);
			ok(d);
		}
		List<Timer> presets = stored();
		assertEquals(Arrays.asList("Egg 1", "Egg 2", "Egg 3"), Arrays.asList(presets.get(0).getLabel(),
				presets.get(1).getLabel(), presets.get(2).getLabel()));
		// The fourth save while unpaid opens "Go pro" instead of the label dialog, and the count
		// stays at 3.
		save.performClick();
		assertEquals("Go pro", title(dialog()));
		assertEquals(3, stored().size());
	}

	// Job 10
	@Test
	public void presetTappedOnEmptyFirstPageStartsThereAndReachesService() throws Exception {
		writePresets(new Timer("Pasta", 600));
		TimerService service = Host.startTimerService();
		MainActivity a = Host.launchMain(null);
		tapPreset(page(a, 0), 0);
		// Lets just over a second pass after the tap before checking the page and the service.
		Host.idleFor(1100);
		assertTrue(page(a, 0).isConfigured());
		assertEquals("Pasta", page(a, 0).getLabel());
		assertEquals(1, service.getTimers().size());
		assertEquals("Pasta", service.getTimers().get(0).getLabel());
		assertEquals(600, service.getTimers().get(0).getTotalDurationInSeconds());
		// The filled first page plus one new empty page makes 2 pages.
		assertEquals(2, Host.pages(a).getCount());
	}

	@Test
	public void presetOnConfiguredPageNeedsProAndPaidStartsOnNewPageKeptByService() throws Exception {
		Timer pasta = new Timer("Pasta", 600);
		// The test later expects the started copy to run unpaused, even though the preset was
		// saved paused.
		pasta.setPaused(true); // saved from a paused timer
		writePresets(pasta);
		TimerService service = Host.startTimerService();
		service.addTimer(running("Tea", 3725, 0));
		// Page 0 already holds Tea, so this tap asks for pro while unpaid.
		tapPreset(page(Host.launchMain(null), 0), 0);
		assertEquals("Go pro", title(dialog()));

		IabHelper.setOwnedForTesting("proversion", true);
		MainActivity a = Host.launchMain(null);
		tapPreset(page(a, 0), 0);
		// When paid, a confirmation dialog comes first, and accepting it opens a new page.
		ok(dialog());
		Host.idleFor(600);
		// The pager moves to the new page, index 1, where Pasta now runs.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Pasta", page(a, 1).getLabel());
		assertEquals(2, service.getTimers().size());
		assertEquals("Pasta", service.getTimers().get(1).getLabel());
		assertTrue(service.getTimers().get(1).isRunning() && !service.getTimers().get(1).isPaused());

		// Pausing Tea on page 0 must not disturb Pasta's page: there are still 3 pages, and page 1
		// keeps Pasta.
		page(a, 0).getView().findViewById(R.id.btn_pause).performClick();
		Host.idle();
		assertEquals(3, Host.pages(a).getCount());
		assertTrue(page(a, 1).isConfigured());
		assertEquals("Pasta", page(a, 1).getLabel());
	}

	// Job 11
	@Test
	public void deletePresetAsksThenRemovesItFromFileAndEveryList() throws Exception {
		writePresets(new Timer("Pasta", 600), new Timer("Rice", 900));
		Host.startTimerService().addTimer(running("Tea", 3725, 0));
		MainActivity a = Host.launchMain(null);
		IRemoteViewsFactory widget = widgetRows(1);
		ListView lv = listView(page(a, 0));
		// Each preset row has its own delete button. Row 0 is Pasta, so the dialog message names
		// Pasta.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_deletepreset).performClick();
		AlertDialog d = dialog();
		assertEquals("Delete the preset Pasta?", shadowOf(d).getMessage().toString());
		ok(d);
		assertEquals(1, stored().size());
		assertEquals("Rice", stored().get(0).getLabel());
		// Both pages' lists drop Pasta, so each has only Rice left.
		assertEquals(1, list(page(a, 0)).getCount());
		assertEquals("Rice", list(page(a, 1)).getItem(0).getLabel());
		widget.onDataSetChanged();
		assertEquals(1, widget.getCount());
	}

	// Job 27
	@Test
	public void presetSaveAndDeleteEachAskTheManifestsAgentForABackup() throws Exception {
		Host.startTimerService().addTimer(running("Tea", 300, 0));
		MainActivity a = Host.launchMain(null);
		ShadowBackupManager backup = shadowOf(new BackupManager(a));
		page(a, 0).getView().findViewById(R.id.btn_savepreset).performClick();
		ok(dialog());
		// Each change to the presets calls BackupManager.dataChanged once, so a save and then a
		// delete give counts of 1 and 2.
		assertEquals(1, backup.getDataChangedCount());
		ListView lv = listView(page(a, 0));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_deletepreset).performClick();
		ok(dialog());
		assertEquals(2, backup.getDataChangedCount());

		ApplicationInfo info = a.getApplicationInfo();
		// The manifest must allow backup and name PresetsBackupAgent, or the host would never call
		// the agent that the counted requests are for.
		assertTrue((info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
		assertEquals(PresetsBackupAgent.class.getName(), info.backupAgentName);
		assertNotNull(Robolectric.setupBackupAgent(PresetsBackupAgent.class)); // created and onCreate run as the host does
	}

	// Job 23
	@Test
	public void widgetListsPresetsAndRowTapStartsPresetInMain() throws Exception {
		writePresets(new Timer("Tea", 3725));
		AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
		// Creates a widget instance from WidgetProvider with the widget layout, so the clicks
		// below go through the provider's own views.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.layout_widget);
		View widget = shadowOf(manager).getViewFor(id);

		widget.findViewById(android.R.id.icon).performClick();
		// The widget's icon opens MainActivity.
		Intent icon = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), icon.getComponent().getClassName());

		widgetRows(id);
		assertEquals(1, rows.getCount());
		// The launcher's part: the widget's list shows the rows the service's factory gives.
		ListView lv = (ListView) widget.findViewById(android.R.id.list);
		// No launcher runs under Robolectric, so this adapter applies the factory's RemoteViews
		// into the widget's list.
		lv.setAdapter(new ArrayAdapter<RemoteViews>(Host.app(), 0, Arrays.asList(rows.getViewAt(0))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position).apply(getContext(), parent);
			}
		});
		// The ListView creates no child views until it is measured and laid out, so getChildAt(0)
		// needs this step.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		View row = lv.getChildAt(0);
		// 3725 s shows as "1:02:05", the same format as the in-app list.
		assertEquals("Tea 1:02:05", text(row, R.id.tv_label) + " " + text(row, R.id.tv_time));
		lv.performItemClick(row, 0, 0);
		Intent start = shadowOf(Host.app()).getNextStartedActivity();
		// A row tap starts MainActivity with the preset as JSON in EXTRA_TIMER, under this action.
		assertEquals("com.quavonex.androidtimer.WIDGETSTARTTIMER", start.getAction());
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("Tea", Timer.fromJSON(start.getStringExtra("EXTRA_TIMER")).getLabel());

		ComponentName provider = new ComponentName(Host.app(), WidgetProvider.class);
		PackageManager pm = Host.app().getPackageManager();
		Host.startTimerService();
		Host.launchMain(null);
		// Launching MainActivity while unpaid disables the widget provider, and a launch after
		// buying pro enables it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(provider));
		IabHelper.setOwnedForTesting("proversion", true);
		Host.launchMain(null);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(provider));
	}
}
