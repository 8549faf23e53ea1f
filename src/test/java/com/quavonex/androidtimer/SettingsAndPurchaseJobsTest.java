/*
 * Drives the preferences screen and the main screen as a user would and checks the effects: chosen
 * vibration, volume, refresh interval and ringtone reach the notification refresh and the alarm
 * sound; snooze switches decide which sensors are listened to and which keys snooze; buying pro
 * changes each timer page, the stored purchased flag and the widget component. Settings are
 * changed only by clicking rows and dialog entries, so the screen's own handlers store them.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.vending.billing.IabHelper;
import com.quavonex.androidtimer.androidwidgetstuff.WidgetProvider;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.TimerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPurchaseJobsTest {

	@After
	public void unpaid() {
		IabHelper.setOwnedForTesting("proversion", false);
	}

	/**
	 * Runs the preferences activity through setup and idles so its posted work is done before rows
	 * are looked up.
	 */
	private static PreferenceActivity preferences() {
		PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Host.idle();
		return screen;
	}

	/** Taps the screen's row of the preference with this key. */
	private static void tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		Preference preference = screen.findPreference(key);
		// Rows are matched by identity with the preference; a key with no row clicks nothing and
		// raises no error.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle();
	}

	/**
	 * Relies on the tap having shown a list dialog, then clicks the row at index entry of the
	 * latest dialog.
	 */
	private static void choose(PreferenceActivity screen, String key, int entry) {
		tap(screen, key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		Host.idle();
	}

	@Test
	public void preferencesScreenSetsTheAlarmAndTheNotificationRefresh() throws Exception {
		Uri tone = Uri.parse("content://media/internal/audio/media/42");
		// ShadowMediaPlayer needs media info for a data source before it will prepare it: 1000 ms
		// long, no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PreferenceActivity screen = preferences();
		// Tapping flips the vibration switch; the last check expects no vibration when the alarm
		// rings.
		tap(screen, "vibration");
		choose(screen, "alert_volume", 1); // 50%
		choose(screen, "notification_update_interval", 1); // 5 seconds
		tap(screen, "default_ringtone");
		// The ringtone row starts a picker for a result; answering it with the tone lets the
		// screen store that uri.
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		TimerService s = Host.startTimerService();
		s.addTimer(running("late", 60, 120000));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// With a 5 s interval nothing is posted by 4.9 s and one notification is there by 5.1 s,
		// so the first refresh waits a whole interval.
		Host.idleFor(4900);
		assertEquals(0, shadowOf(nm).size());
		Host.idleFor(200);
		assertEquals(1, shadowOf(nm).size());

		// The timer is already 60 s over, so firing its scheduled alarm rings the chosen tone.
		shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Host.idle();
		MediaPlayer playing = null;
		for (MediaPlayer p : players) {
			playing = p.isPlaying() ? p : playing;
		}
		assertEquals(DataSource.toDataSource(Host.app(), tone), shadowOf(playing).getDataSource());
		// 50 percent gives 1 − ln 50 / ln 100 ≈ 0.1505, not 0.5.
		assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(playing).getLeftVolume(), 1e-6);
		assertFalse(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void snoozeSwitchesOfThePreferencesScreenRuleTheAlarmScreen() throws Exception {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		PreferenceActivity screen = preferences();
		// Each tap flips a switch: both sensor switches end up on, as the two listeners show, and
		// camera and volume-key snoozing off, as the screen stays on after those keys.
		for (String key : new String[] {"snooze_by_proximity", "snooze_by_orientation", "snooze_by_camera",
				"snooze_by_volume_btns"}) {
			tap(screen, key);
		}
		TimerService s = Host.startTimerService();
		s.addTimer(running("late", 60, 120000));
		TimesUpActivity up = Robolectric.buildActivity(TimesUpActivity.class,
				TimesUpActivity.getIntentForTimesUp(Host.app(), s.getTimers().get(0))).setup().get();
		Host.idle();

		assertEquals(2, shadowOf(sensors).getListeners().size());
		up.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		up.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(keepsScreenOn(up));
		up.findViewById(R.id.btn_snooze).performClick();
		assertFalse(keepsScreenOn(up));
	}

	/**
	 * After a snooze the flag is off, which is how these tests recognise one.
	 */
	private static boolean keepsScreenOn(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Per page "G" when its pro-only button offers Go pro, "P" when it does the pro action; then the stored flag and the widget state. */
	private static String proState(MainActivity a) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < Host.pages(a).getCount(); i++) {
			TimerFragment page = Host.pages(a).getItem(i);
			// A new dialog showing after the click means the page offered Go pro; a configured
			// page is tried with its ringtone button, another with its set-timer button.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			page.getView().findViewById(page.isConfigured() ? R.id.btn_ringtone : R.id.btn_settimer).performClick();
			Host.idle();
			AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
			b.append(after != before && after.isShowing() ? "G" : "P");
			// The latest dialog is dismissed even when it is the older one, so none stays open
			// into the next page.
			if (after != null) {
				after.dismiss();
			}
		}
		b.append(" paid=").append(new PreferencesManager(Host.app()).getPurchasedState());
		// A component left at its default setting also counts as not enabled here.
		int widget = Host.app().getPackageManager().getComponentEnabledSetting(new ComponentName(Host.app(), WidgetProvider.class));
		return b.append(" widget=").append(widget == PackageManager.COMPONENT_ENABLED_STATE_ENABLED).toString();
	}

	private static void buyPro(MainActivity a) {
		a.findViewById(R.id.btn_menu).performClick();
		shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_buypro).performClick();
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void buyProFollowsTheStoreOnEveryPageThePreferencesAndTheWidget() throws Exception {
		Host.startTimerService().addTimer(running("a", 600, 5000));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		MainActivity a = c.get();
		// The single timer yields two pages, both offering Go pro before any purchase.
		assertEquals("GG paid=false widget=false", proState(a));
		// Buying while the store does not report the item owned changes nothing.
		buyPro(a);
		assertEquals("GG paid=false widget=false", proState(a));

		// Once the store reports it owned, buying shows the thank-you dialog, unlocks both pages,
		// stores the flag and enables the widget; pausing and resuming keeps all of it.
		IabHelper.setOwnedForTesting("proversion", true);
		buyPro(a);
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.thank_you), shadowOf(thanks).getTitle());
		assertTrue(thanks.isShowing());
		thanks.dismiss();
		assertEquals("PP paid=true widget=true", proState(a));
		c.pause().resume();
		Host.idle();
		assertEquals("PP paid=true widget=true", proState(a));
	}
}
