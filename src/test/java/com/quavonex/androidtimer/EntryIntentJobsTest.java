/*
 * Robolectric tests for the intents that bring the user into MainActivity. A notification tap
 * picks the page in front. An NFC message and a widget row each add a timer to both the pager and
 * TimerService. A restart from the alarm screen reopens the main screen. Each test creates
 * TimerService through Host, so that bindService reaches it. It then launches or re-delivers
 * intents the way the system would, and compares the pages and service timers as "label#id"
 * strings. A trailing "-" is the empty page kept after the configured ones.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;

import com.quavonex.androidtimer.adapters.TimerPagerAdapter;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class EntryIntentJobsTest {

	/**
	 * setup() runs create, start, postCreate and resume; the later idle lets the queued service
	 * binding and its callbacks finish.
	 */
	private static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Host.idle();
		return c;
	}

	/** As Android hands a new intent to the singleTop MainActivity on top. */
	private static void deliver(ActivityController<MainActivity> c, Intent intent) {
		// A new intent reaches an activity already on top only while it is paused, so the
		// controller pauses it, delivers the intent and resumes it.
		c.pause().newIntent(intent).resume();
		Host.idle();
	}

	private static Intent started() {
		// The next intent an app component started. Sending a PendingIntent under Robolectric
		// records its intent here, and does not launch anything.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static int front(MainActivity a) {
		return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
	}

	/** The pages as "label#id", "-" for an empty page. */
	static String pages(MainActivity a) throws Exception {
		TimerPagerAdapter adapter = Host.pages(a);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			TimerFragment f = adapter.getItem(i);
			// For example, a timer "a" with id 0 followed by an empty page gives "a#0 -".
			b.append(f.isConfigured() ? f.getTimer().getLabel() + "#" + f.getTimer().getID() : "-").append(' ');
		}
		return b.toString().trim();
	}

	private static String service(TimerService s) {
		StringBuilder b = new StringBuilder();
		for (Timer t : s.getTimers()) {
			b.append(t.getLabel() + "#" + t.getID()).append(' ');
		}
		return b.toString().trim();
	}

	private static Intent ndef(Timer t) {
		// The timer travels as its JSON in the payload of a single text record, and the record's
		// id field is left empty.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],
				t.toJSON().getBytes());
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(Host.app(), MainActivity.class)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(record)});
	}

	private static Intent widgetTap(Timer preset) throws Exception {
		// The PendingIntent's base intent is merged with the extras in the send call, so the
		// intent read back from started() carries the preset as a widget tap would.
		MainActivity.createPendingIntentForWidgetStartTimer(Host.app(), 3).send(Host.app(), 0,
				MainActivity.buildExtraStuffForWidgetNotification(preset));
		return started();
	}

	@Test
	public void goToTimerShowsThatTimersPageOnAFreshStartAndWhileShowing() throws Exception {
		TimerService s = Host.startTimerService();
		for (String label : new String[] {"a", "b", "c"}) {
			// Every timer gets 600 s and was started 5 s ago, so none ends during the test, and
			// the service numbers them 0, 1 and 2.
			s.addTimer(running(label, 600, 5000));
		}
		MainActivity.createPendingIntentForNotification(Host.app(), 1, 1).send();
		ActivityController<MainActivity> c = launch(started());
		// The pending intent for timer 1 brings its page, index 1, to the front on a fresh start.
		assertEquals(1, front(c.get()));

		final NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted off the main thread; waiting for all three makes index 2 the
		// third timer's notification.
		Host.await(() -> shadowOf(nm).size() == 3);
		shadowOf(nm).getNotification(2).contentIntent.send();
		deliver(c, started());
		assertEquals(2, front(c.get()));

		// No timer 9 exists, so this intent leaves the page in front unchanged.
		MainActivity.createPendingIntentForNotification(Host.app(), 9, 9).send();
		deliver(c, started());
		assertEquals(2, front(c.get()));
	}

	@Test
	public void nfcTimerGoesToAPageAndTheServiceAndThePageInFrontIsPushed() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		TimerService s = Host.startTimerService();
		s.addTimer(running("a", 600, 5000));
		Timer sent = running("nfc", 300, 5000);
		// The service gives the received timer its own id, so the sender's id 0 does not clash
		// with the local timer "a", which already has id 0.
		sent.setID(0); // the id it had on the sending device

		ActivityController<MainActivity> c = launch(ndef(sent)); // before the service is bound
		assertEquals("a#0 nfc#1", service(s));
		// Besides going to the service, the NFC timer gets its own page, and the empty page stays
		// last.
		assertEquals("a#0 nfc#1 -", pages(c.get()));

		deliver(c, ndef(running("nfc2", 120, 0))); // while showing
		assertEquals("a#0 nfc#1 nfc2#2", service(s));
		assertEquals("a#0 nfc#1 nfc2#2 -", pages(c.get()));

		((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(2);
		// With page 2 in front, the NDEF push message offers that page's timer, whose id was given
		// locally.
		NdefMessage push = shadowOf(NfcAdapter.getDefaultAdapter(c.get())).getNdefPushMessage();
		Timer offered = Timer.fromJSON(new String(push.getRecords()[0].getPayload()));
		assertEquals("nfc2#2", offered.getLabel() + "#" + offered.getID());
	}

	@Test
	public void widgetRowStartsItsPresetNowOnAPageAndInTheService() throws Exception {
		TimerService s = Host.startTimerService();
		s.addTimer(running("a", 600, 5000));
		ActivityController<MainActivity> c = launch(null);
		// Started an hour ago, paused at 60 s elapsed and carrying the id of timer 0, the preset
		// tests that a widget start does not reuse the saved run state.
		Timer preset = running("tea", 180, 3600000); // saved from timer 0, paused, an hour ago
		preset.setElapsedTimeWhenInstanceCreated(60000);
		preset.setID(0);
		preset.setPaused(true);
		preset.setRunning(false);
		long before = System.currentTimeMillis();

		deliver(c, widgetTap(preset));
		assertEquals("a#0 tea#1 -", pages(c.get()));
		assertEquals("a#0 tea#1", service(s));
		Timer tea = s.getTimers().get(1);
		// The preset runs afresh: it is running and not paused, started at the tap, with no
		// carried-over elapsed time, and the service has given it id 1.
		assertTrue(tea.isRunning() && !tea.isPaused() && tea.getStartedWhen() >= before && tea.getElapsedTimeWhenInstanceCreated() == 0);
	}

	@Test
	public void widgetTimerBeforeTheServiceBindsGetsANewPageAfterARunningLastPage() throws Exception {
		Host.startTimerService();
		// resumed, the main looper not yet run: the service is not bound
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				ndef(running("nfc", 60, 0))).create().start().postCreate(null).resume();
		assertEquals("nfc#-1", pages(c.get()));
		c.pause().newIntent(widgetTap(running("tea", 60, 0))).resume();
		// The tea timer goes on a new page after the NFC page, which is running, and does not
		// replace it; an empty page follows both.
		assertEquals("nfc#-1 tea#-1 -", pages(c.get()));
	}

	@Test
	public void restartFromTheAlarmScreenReopensTheMainScreenWithTheTimers() throws Exception {
		TimerService s = Host.startTimerService();
		s.addTimer(running("late", 60, 120000));
		TimesUpActivity up = Robolectric.buildActivity(TimesUpActivity.class,
				TimesUpActivity.getIntentForTimesUp(Host.app(), s.getTimers().get(0))).setup().get();
		Host.idle();
		// On the alarm screen, +1 min asks for MainActivity to restart, and the restart intent is
		// checked by its action.
		up.findViewById(R.id.btn_plus1min).performClick();
		Host.idle();

		Intent restart = started();
		assertEquals(MainActivity.getRestartIntent(Host.app()).getAction(), restart.getAction());
		MainActivity closing = Host.launchMain(restart);
		// The MainActivity that receives the restart intent finishes itself and starts another
		// launch.
		assertTrue(closing.isFinishing());
		Intent reopen;
		// Skips the further intents that carry an action until one without an action turns up;
		// that intent is the one that reopens the main screen.
		while ((reopen = started()).getAction() != null) {
			// further RESTART intents of the alarm screen
		}
		// The reopened screen shows the service's timer and then an empty page.
		assertEquals("late#0 -", pages(Host.launchMain(reopen)));
	}
}
