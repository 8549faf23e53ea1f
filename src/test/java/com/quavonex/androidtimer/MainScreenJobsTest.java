/*
 * Robolectric tests that go through the main screen the way a user does. They cover setting,
 * pausing, lengthening, labelling, discarding and dismissing timers; the page indicator and
 * one-time hints; the menu; and the pro gate in front of the ringtone. Each test starts
 * TimerService and MainActivity through Host. It then drives real views, with taps on the dial,
 * picker buttons and dialog buttons. It checks the result in four places where it applies: the
 * page's fragment, the service, the timer_<id>.json file, and the notification. Background writes
 * and notifications are waited on with Host.await, and timed UI steps by moving the looper clock
 * with Host.idleFor.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.EditLabelDialog;
import com.quavonex.fragments.TimerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	private TimerService service;
	private MainActivity a;

	@After
	public void unpaid() {
		// Clears the pretend purchase after every test, so that a test which buys pro does not
		// unlock pro for the tests after it.
		IabHelper.setOwnedForTesting("proversion", false);
	}

	/**
	 * The timers go into the service before the activity starts, so they appear as pages at
	 * launch.
	 */
	private void launch(Timer... inService) {
		service = Host.startTimerService();
		for (Timer t : inService) {
			service.addTimer(t);
		}
		a = Host.launchMain(null);
	}

	private TimerFragment page(int i) throws Exception {
		return Host.pages(a).getItem(i);
	}

	private static View dial(TimerFragment f) {
		return f.getView().findViewById(R.id.linesCircularProgressBar);
	}

	/** Taps the dial in the middle of a section: -1 top, 0 centre, 1 bottom. */
	static void tap(View dial, int section) {
		// The dial's usable radius is half its width less the pointer bitmap's width. A section
		// sits 0.625 of that radius from the centre. For example, a 400 px dial with a 40 px
		// pointer gives a 160 px radius, so section -1 taps 100 px above the centre.
		int pointer = BitmapFactory.decodeResource(dial.getResources(), R.drawable.pointer).getWidth();
		float x = dial.getWidth() / 2f;
		float y = dial.getHeight() / 2f + section * 0.625f * (dial.getWidth() / 2f - pointer);
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same spot, so the view reads a tap rather than a long
		// press or a drag.
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	static <T extends View> T find(View root, Class<T> type, String text) {
		// Depth-first, returning the first view of the type whose text matches exactly. The cast
		// needs type to be a TextView subclass.
		if (type.isInstance(root) && text.contentEquals(((TextView) root).getText())) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Sets a timer on a page as the user does: a tap on the dial's centre, digits, Set. */
	private TimerFragment setTimer(int i, String digits) throws Exception {
		TimerFragment f = page(i);
		tap(dial(f), 0);
		// The picker is the dialog registered under MyHmsPickerBuilder's "hms_dialog" tag.
		View picker = dialog("hms_dialog").getView();
		for (char c : digits.toCharArray()) {
			// The picker fills its digits from the right: "130" becomes 1 min 30 s (90 s), "100"
			// becomes 60 s, and "500" becomes 5 min.
			find(picker, Button.class, String.valueOf(c)).performClick();
		}
		picker.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
		Host.idle();
		return f;
	}

	static ShadowCanvas draw(View v) {
		// The Canvas is backed by a bitmap, and the shadow records every drawText and drawCircle
		// call for the checks below.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas);
	}

	/** The texts the dial draws, joined by '|'. */
	static String drawn(View dial) {
		ShadowCanvas shadow = draw(dial);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			sb.append('|').append(shadow.getDrawnTextEvent(i).text);
		}
		return sb.toString();
	}

	/** The remaining seconds the dial shows (minutes and seconds fields). */
	static int shownSeconds(View dial) {
		// Expects the minutes and seconds texts to be drawn right before the "M" and "S" unit
		// labels. For example, "|1|28|M|S" gives 1*60 + 28 = 88.
		Matcher m = Pattern.compile("\\|(\\d+)\\|(\\d+)\\|M\\|S").matcher(drawn(dial));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	/** Waits until the saved file of timer id meets the condition. */
	private void awaitSaved(int id, Predicate<Timer> condition) throws Exception {
		// The app keeps a file per timer, named by id, in the app's files folder.
		File file = new File(new File(a.getApplicationInfo().dataDir, "files"), "timer_" + id + ".json");
		Host.await(() -> {
			String json = TimerService.readFile(file);
			// Ending in "}" rules out reading a file that is still being written; the condition is
			// then tested on the parsed timer.
			return json != null && json.endsWith("}") && condition.test(Timer.fromJSON(json));
		});
	}

	private CharSequence notified(int id, String key) throws Exception {
		Host.await(() -> ServiceJobsTest.notification(id) != null);
		return ServiceJobsTest.notification(id).extras.getCharSequence(key);
	}

	private Button undo() {
		return find(a.getWindow().getDecorView(), Button.class, a.getString(R.string.undo));
	}

	private static void assertGoPro(boolean dismiss) {
		// The go-pro prompt has to be the most recent AlertDialog and be showing. It is closed
		// only when the test does not need its buttons afterwards.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(d.getContext().getString(R.string.go_pro_title), shadowOf(d).getTitle().toString());
		if (dismiss) {
			d.dismiss();
		}
	}

	@Test
	public void job1_setTimerOnFirstPageStartsItInServiceSecondPageNeedsPro() throws Exception {
		launch();
		TimerFragment f = setTimer(0, "130");
		// The 90 s timer has been running for a short while, so the dial shows at most 90 and, by
		// the bound chosen here, more than 75.
		int shown = shownSeconds(dial(f));
		assertTrue("dial shows " + shown, shown <= 90 && shown > 75);
		Timer t = service.getTimers().get(0);
		assertEquals(90, t.getTotalDurationInSeconds());
		assertTrue(t.isRunning());
		awaitSaved(0, s -> s.getTotalDurationInSeconds() == 90);
		// Setting the timer also schedules a single alarm and posts a notification with the
		// default title for the first timer.
		assertEquals(1, shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		assertEquals("Timer 1", notified(0, "android.title").toString());
		// One page holds the new timer, and an empty page is added after it.
		assertEquals(2, Host.pages(a).getCount());
		assertFalse(page(1).isConfigured());

		// Without pro, both the second page's set button and a tap on its dial's bottom open the
		// go-pro prompt instead of the picker, so no second timer is created.
		page(1).getView().findViewById(R.id.btn_settimer).performClick();
		assertGoPro(true);
		tap(dial(page(1)), 1);
		assertGoPro(true);
		assertNull(dialog("hms_dialog"));
		assertEquals(1, service.getTimers().size());
	}

	@Test
	public void job2_pauseStopsTheTimeAndBlinksResumeGoesOnFromThere() throws Exception {
		launch(running("Tea", 90, 30000));
		TimerFragment f = page(0);
		View pause = f.getView().findViewById(R.id.btn_pause);
		pause.performClick();
		Timer paused = service.getTimers().get(0);
		assertTrue(paused.isPaused());
		long elapsed = paused.getElapsedTimeWhenInstanceCreated();
		// The timer was started 30 s ago, so at least 30000 ms have elapsed when it is paused.
		assertTrue(elapsed >= 30000);
		awaitSaved(0, t -> t.isPaused());
		long pausedAt = System.currentTimeMillis();
		// Waits 50 ms of real time, then checks that the page's elapsed time has stayed the same.
		Host.await(() -> System.currentTimeMillis() > pausedAt + 50);
		assertEquals(elapsed, f.getTimer().getElapsedTimeWhenInstanceCreated());
		Host.idleFor(300);
		// After 300 ms on the looper clock, the paused dial draws its second text with reduced
		// alpha, which is the blinking.
		assertTrue(draw(dial(f)).getDrawnTextEvent(1).paint.getAlpha() < 255);

		long resumedAt = System.currentTimeMillis();
		pause.performClick();
		Timer resumed = service.getTimers().get(0);
		assertTrue(resumed.isRunning() && !resumed.isPaused());
		// After resume, elapsed time continues from the paused value: the extra time is never
		// negative and never more than the wall-clock time since the resume.
		long goneOn = new TimeManager(resumed).update().getElapsedTime() - elapsed;
		assertTrue(goneOn >= 0 && goneOn <= System.currentTimeMillis() - resumedAt);
		awaitSaved(0, t -> !t.isPaused());
		Host.idleFor(300);
		assertEquals(255, draw(dial(f)).getDrawnTextEvent(1).paint.getAlpha());
	}

	@Test
	public void job3_ribbonButtonsLengthenTheRunningTimer() throws Exception {
		launch();
		TimerFragment f = setTimer(0, "100");
		awaitSaved(0, t -> true);
		for (int id : new int[] {R.id.btn_plus30s, R.id.btn_plus1min, R.id.btn_plus5min, R.id.btn_plus10min}) {
			f.getView().findViewById(id).performClick();
		}
		Host.idleFor(700);
		// 60 s from "100", then +30 s, +1 min, +5 min and +10 min, giving 1050 s.
		int total = 60 + 30 + 60 + 300 + 600;
		// The dial may lag by a few seconds of running time, so anything above 1035 passes.
		assertTrue(shownSeconds(dial(f)) > total - 15);
		assertEquals(total, service.getTimers().get(0).getTotalDurationInSeconds());
		awaitSaved(0, t -> t.getTotalDurationInSeconds() == total);
		Host.idleFor(10000);
		// After ten more seconds on the looper clock the notification refreshes; 1050 s is 17.5
		// min, so it reads 17 minutes left.
		assertEquals("0 h 17 min left", notified(0, "android.text").toString());
		// A new service instance still reports 1050 s, so the change outlives the service that
		// made it.
		TimerService fresh = Robolectric.buildService(TimerService.class).create().get();
		fresh.onBind(new Intent(a, TimerService.class));
		assertEquals(total, fresh.getTimers().get(0).getTotalDurationInSeconds());
	}

	@Test
	public void job4_labelFromTheDialTopReachesPageServiceNotificationAndFile() throws Exception {
		launch();
		TimerFragment f = setTimer(0, "500");
		awaitSaved(0, t -> true);
		label(f, "Pasta");
		assertEquals("Pasta", f.getLabel());
		assertTrue(drawn(dial(f)).contains("|Pasta|"));
		assertEquals("Pasta", service.getTimers().get(0).getLabel());
		awaitSaved(0, t -> "Pasta".equals(t.getLabel()));
		Host.idleFor(10000);
		assertEquals("Pasta", notified(0, "android.title").toString());

		View pause = f.getView().findViewById(R.id.btn_pause);
		pause.performClick();
		// A label edited while the timer is paused is not lost when the timer is resumed.
		label(f, "Paused pasta");
		assertEquals("Paused pasta", service.getTimers().get(0).getLabel());
		awaitSaved(0, t -> "Paused pasta".equals(t.getLabel()));
		pause.performClick();
		assertEquals("Paused pasta", f.getLabel());
		assertEquals("Paused pasta", service.getTimers().get(0).getLabel());

		// The label dialog is added as an ordinary fragment rather than shown; its text field
		// still starts with the label passed to newInstance.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, EditLabelDialog.newInstance("Soup")).commit();
		Host.idle(); // the label dialog placed in a layout instead of shown as a dialog
		assertEquals("Soup", ((EditText) a.findViewById(R.id.et_label)).getText().toString());
	}

	/** Edits the page's label as the user does: a tap on the dial's top, the text, OK. */
	private void label(TimerFragment f, String text) {
		tap(dial(f), -1);
		// The tap on the dial's top opens the dialog registered under "label_dialog".
		Dialog d = dialog("label_dialog").getDialog();
		((EditText) d.findViewById(R.id.et_label)).setText(text);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void job5_discardOffersUndoDismissOfFinishedTimerDoesNot() throws Exception {
		launch(running("Eggs", 300, 10000));
		page(0).getView().findViewById(R.id.btn_discardtimer).performClick();
		Host.idle();
		// After the discard only the empty page remains, and the service holds no timers.
		assertEquals(1, Host.pages(a).getCount());
		assertFalse(page(0).isConfigured());
		assertTrue(service.getTimers().isEmpty());
		assertTrue(undo().isShown());
		// Undo puts the timer back into the service and onto its page, and the empty page returns
		// after it.
		undo().performClick();
		Host.idle();
		assertEquals(1, service.getTimers().size());
		assertEquals("Eggs", page(0).getTimer().getLabel());
		assertEquals(2, Host.pages(a).getCount());
		assertFalse(undo().isShown());

		// Replaces the timer with a 60 s timer started two minutes ago, keeping the same id, so it
		// has finished.
		service.updateTimer(withId(running("Eggs", 60, 120000), service.getTimers().get(0).getID()));
		Host.idleFor(100);
		View dismiss = page(0).getView().findViewById(R.id.btn_dismiss);
		assertTrue(dismiss.isShown());
		// Dismissing a finished timer removes it, and unlike a discard it offers no undo.
		dismiss.performClick();
		Host.idle();
		assertTrue(service.getTimers().isEmpty());
		assertFalse(page(0).isConfigured());
		assertFalse(undo().isShown());
	}

	/** The page dots the indicator draws. */
	private int dots() {
		ShadowCanvas canvas = draw(a.findViewById(R.id.indicator));
		java.util.Set<Float> xs = new java.util.HashSet<Float>();
		// Counts distinct x centres, so a dot drawn more than once still counts once.
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
			xs.add(canvas.getDrawnCircle(i).centerX);
		}
		return xs.size();
	}

	@Test
	public void job6_pagesAndIndicatorFollowTheServiceHintsShowOnce() throws Exception {
		launch();
		// A single help toast is shown at launch.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, dots());
		// Changes made straight on the service, adding, updating and removing, reach the pages and
		// the dots after one idle.
		service.addTimer(running("Rice", 600, 0));
		Host.idle();
		assertEquals(2, Host.pages(a).getCount());
		assertEquals("Rice", page(0).getLabel());
		assertFalse(page(1).isConfigured());
		assertEquals(2, dots());
		service.updateTimer(withId(running("Rice", 900, 0), 0));
		Host.idle();
		assertEquals(900, page(0).getTimer().getTotalDurationInSeconds());
		service.removeTimer(service.getTimers().get(0));
		Host.idle();
		assertEquals(1, Host.pages(a).getCount());
		assertFalse(page(0).isConfigured());
		assertEquals(1, dots());
		assertEquals(1, ShadowToast.shownToastCount());

		// The first timer set by the user shows one more toast and adds the "hand" fragment, which
		// is gone after 3.5 s.
		TimerFragment f = setTimer(0, "100");
		assertEquals(2, ShadowToast.shownToastCount());
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("hand"));
		Host.idleFor(3500);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("hand"));
		f.getView().findViewById(R.id.btn_discardtimer).performClick();
		Host.idle();
		// Setting a timer a second time shows neither hint again.
		setTimer(0, "100");
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("hand"));
		// Only waits, so the refresh started by the last setTimer has finished before the test
		// ends.
		notified(0, "android.title"); // waits for the refresh that setTimer started
	}

	private View menuItem(int id) {
		a.findViewById(R.id.btn_menu).performClick();
		// Each call reopens the menu popup and looks the item up in the newest popup's content.
		return shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void job7_menuBuyProPreferencesOurAppsRateApp() throws Exception {
		launch();
		menuItem(R.id.tv_buypro).performClick();
		AlertDialog goPro = ShadowAlertDialog.getLatestAlertDialog();
		assertGoPro(false);
		goPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Without a purchase the positive button opens no new dialog, the purchase flag stays
		// false, and the menu has closed.
		assertSame(goPro, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new PreferencesManager(a).getPurchasedState());
		assertFalse(shadowOf(Host.app()).getLatestPopupWindow().isShowing());

		menuItem(R.id.tv_preferenze).performClick();
		assertEquals(PreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		menuItem(R.id.tv_ourapps).performClick();
		Host.idle();
		assertTrue(dialog("crosspromotion").getDialog().isShowing());

		// From here on, Robolectric refuses to start an activity that no app resolves, so each
		// rate-app result depends on which URIs are registered.
		shadowOf(Host.app()).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.quavonex.androidtimer");
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		menuItem(R.id.tv_rateapp).performClick();
		// When only the web address resolves, rate-app opens it.
		assertEquals(web, shadowOf(a).getNextStartedActivity().getData());
		Uri market = Uri.parse("market://details?id=com.quavonex.androidtimer");
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), browser);
		menuItem(R.id.tv_rateapp).performClick();
		// Once the market URI also resolves, rate-app opens it instead of the web address.
		assertEquals(market, shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void job8_ringtoneIsBehindProThenPickedStoredAndSaved() throws Exception {
		launch();
		setTimer(0, "500");
		awaitSaved(0, t -> true);
		View ringtone = page(0).getView().findViewById(R.id.btn_ringtone);
		ringtone.performClick();
		AlertDialog goPro = ShadowAlertDialog.getLatestAlertDialog();
		assertGoPro(false);
		// While pro is not owned, the ringtone button starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Marks pro as owned, so the purchase made from the prompt succeeds and a thank-you dialog
		// follows.
		IabHelper.setOwnedForTesting("proversion", true);
		goPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(a.getString(R.string.thank_you), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		ringtone.performClick();
		// Turning the phone while the picker shows does not create MainActivity anew.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getPackageManager()
				.getActivityInfo(a.getComponentName(), 0).screenOrientation);
		// With pro, the ringtone button starts the system ringtone picker for a result.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		String uri = "content://media/internal/audio/media/7";
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri)));
		Host.idle();
		// The picked URI reaches the page's timer, the service's timer and the saved file.
		assertTrue(page(0).getTimer().toJSON().contains(uri));
		assertTrue(service.getTimers().get(0).toJSON().contains(uri));
		awaitSaved(0, t -> t.toJSON().contains(uri));
	}

	@Test
	public void job26_aRunningPageInFrontKeepsTheScreenOnUntilPausedOrRemoved() throws Exception {
		launch(running("Tea", 180, 0));
		View pause = page(0).getView().findViewById(R.id.btn_pause);
		// A running page in front holds a wake lock; pausing releases it and resuming takes it
		// again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		pause.performClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		pause.performClick();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.removeTimer(service.getTimers().get(0)); // the notification's Dismiss
		Host.idle();
		assertFalse(page(0).isConfigured());
		// Removing the timer empties the page and releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Sets the id on the given timer and returns that same timer, so it can be used inline in a
	 * call.
	 */
	static Timer withId(Timer t, int id) {
		t.setID(id);
		return t;
	}
}
