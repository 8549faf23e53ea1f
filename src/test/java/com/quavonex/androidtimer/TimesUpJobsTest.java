/*
 * Tests the alarm screen as it is really reached: a 5 s timer is added, its scheduled alarm is
 * fired, and the activity the receiver starts is built from that intent. Helpers read the newest
 * timer's remaining seconds, whether the last player plays, whether the screen is snoozed (silent,
 * still open, screen-on flag cleared) and whether it finished and started the RESTART action.
 * Tests cover the buttons, closing when notification actions change or remove its timer, and which
 * keys and sensors snooze under each preference.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.ServiceJobsTest.*;
import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.quavonex.androidtimer.services.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimesUpJobsTest {

	private TimerService service;
	private List<MediaPlayer> players;
	/**
	 * The controller of the screen opened by the latest ring, so a test can run its later
	 * lifecycle steps.
	 */
	private ActivityController<TimesUpActivity> screenController;

	@Before
	public void setUp() {
		players = knownMedia();
		service = Host.startTimerService();
	}

	/** Adds a 5 s timer, sends its alarm and opens the alarm screen that the receiver starts. */
	private TimesUpActivity ring(String label, long startedAgoMs) throws Exception {
		service.addTimer(running(label, 5, startedAgoMs));
		send(alarms().getNextScheduledAlarm().operation);
		Intent screen = shadowOf(Host.app()).getNextStartedActivity();
		screenController = Robolectric.buildActivity(TimesUpActivity.class, screen).setup();
		TimesUpActivity activity = screenController.get();
		Host.idle();
		// Emptied so wentToMain sees only an activity the screen itself starts.
		shadowOf(Host.app()).clearNextStartedActivities();
		return activity;
	}

	/**
	 * Reads the newest timer, the one ring added; negative once it is overdue.
	 */
	private int left() {
		return new TimeManager(service.getTimers().get(service.getTimers().size() - 1)).update().getRemainingSeconds();
	}

	private boolean ringing() {
		return last(players).isPlaying();
	}

	private boolean snoozed(TimesUpActivity activity) {
		return !ringing() && !activity.isFinishing()
				&& (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
	}

	private static boolean wentToMain(TimesUpActivity activity) {
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so a second call would see the
		// next one.
		return activity.isFinishing() && next != null && "com.quavonex.androidtimer.RESTART".equals(next.getAction());
	}

	private static void key(TimesUpActivity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void job17_alarmScreenButtons() throws Exception {
		ValueAnimator.clearAllAnimations(); // none left from earlier tests
		TimesUpActivity screen = ring("tea", 65000);
		assertEquals(1, ValueAnimator.getCurrentAnimationsCount()); // the overdue dial's blink
		key(screen, KeyEvent.KEYCODE_BACK);
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btn_snooze).performClick();
		assertTrue(snoozed(screen));
		screenController.pause().stop().destroy();
		Host.idle();
		assertEquals(0, ValueAnimator.getCurrentAnimationsCount()); // it ends with the screen

		int[][] plus = {{R.id.btn_plus30s, 30}, {R.id.btn_plus1min, 60}, {R.id.btn_plus5min, 300}, {R.id.btn_plus10min, 600}};
		for (int[] button : plus) {
			// The 30 s timer rings with its full 5 s left; the others are 60 s over, and before
			// clamps that to 0, so +1 min leaves 60 s rather than 0.
			screen = ring("egg", button[1] == 30 ? 0 : 65000);
			int before = Math.max(0, left());
			screen.findViewById(button[0]).performClick();
			Host.idle();
			assertEquals(before + button[1], left(), 1);
			assertTrue(wentToMain(screen));
			assertFalse(ringing());
		}

		screen = ring("pizza", 65000);
		screen.findViewById(R.id.btn_restart).performClick();
		Host.idle();
		// Restart gives the timer its full 5 s again.
		assertEquals(5, left(), 1);
		assertFalse(ringing());
		assertTrue(wentToMain(screen));

		screen = ring("soup", 65000);
		screen.findViewById(R.id.btn_dismiss).performClick();
		Host.idle();
		// Seven timers were added here (tea, four eggs, pizza, soup); six remaining shows dismiss
		// removed soup.
		assertEquals(6, service.getTimers().size());
		assertFalse(ringing());
		assertTrue(wentToMain(screen));
	}

	@Test
	public void screenClosesOnlyWhenItsTimerIsGoneOrItsTimeChanged() throws Exception {
		service.addTimer(running("egg", 600, 0));
		TimesUpActivity screen = ring("tea", 65000);
		Host.await(() -> notification(1) != null);
		// The egg timer's second action, Pause, then Play: changing another timer leaves this
		// screen open.
		send(notification(0).actions[1].actionIntent);
		Host.await(() -> "Dismiss;Play;".equals(actions(notification(0))));
		send(notification(0).actions[1].actionIntent);
		assertFalse(screen.isFinishing());
		// The overdue tea's second action restarts it, which closes its screen and opens the main
		// screen.
		send(notification(1).actions[1].actionIntent);
		assertTrue(wentToMain(screen));

		screen = ring("soup", 65000);
		Host.await(() -> notification(2) != null);
		// The first action, Dismiss, removes the timer, which also closes its screen.
		send(notification(2).actions[0].actionIntent);
		assertTrue(wentToMain(screen));
	}

	@Test
	public void keysSnoozeOnlyWhenEnabled() throws Exception {
		pref("snooze_by_volume_btns", false);
		TimesUpActivity screen = ring("tea", 65000);
		// With volume snoozing off the key is ignored, while the camera key, not turned off here,
		// snoozes.
		key(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(ringing());
		key(screen, KeyEvent.KEYCODE_CAMERA);
		assertTrue(snoozed(screen));

		pref("snooze_by_volume_btns", true);
		pref("snooze_by_camera", false);
		screen = ring("egg", 65000);
		key(screen, KeyEvent.KEYCODE_CAMERA);
		assertTrue(ringing());
		key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(snoozed(screen));
	}

	@Test
	public void sensorsSnoozeOnlyWhenEnabled() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(proximity);
		sensors.addSensor(rotation);
		ring("tea", 65000);
		// With neither sensor preference on, the screen registers no sensor listener.
		assertTrue(sensors.getListeners().isEmpty());

		pref("snooze_by_proximity", true);
		TimesUpActivity screen = ring("egg", 65000);
		// Ringing holds through four near readings (value 0) and stops only after the fifth.
		for (int i = 1; i <= 5; i++) {
			assertTrue(ringing());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
			Host.idle();
		}
		assertTrue(snoozed(screen));

		pref("snooze_by_proximity", false);
		pref("snooze_by_orientation", true);
		screen = ring("pizza", 65000);
		float[] up = {0.5f, 0, 0, 0.866f};
		float[] down = {0.866f, 0, 0, 0.5f};
		// Four readings flipping between the two rotations 400 ms apart still ring 400 ms after
		// the last; 100 ms later the screen is snoozed.
		for (float[] values : new float[][] {up, down, up, down}) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, values).build());
			Host.idleFor(400);
		}
		assertTrue(ringing());
		Host.idleFor(100);
		assertTrue(snoozed(screen));

		ring("soup", 65000).findViewById(R.id.btn_dismiss).performClick();
		// Dismissing and destroying the screen unregisters every sensor listener.
		screenController.pause().stop().destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}

	// Job 25
	@Test
	public void longPressShowsAPointerToastWithTheButtonsDescription() throws Exception {
		TimesUpActivity screen = ring("egg", 65000);
		for (int id : new int[] {R.id.btn_restart, R.id.btn_snooze}) {
			assertHint(screen.findViewById(id));
		}
		// Swapping the ringing timer for a running 600 s one gives the main screen a page with
		// pause, ringtone, save and discard buttons.
		service.removeTimer(service.getTimers().get(0));
		service.addTimer(running("tea", 600, 0));
		View page = Host.pages(Host.launchMain(null)).getItem(0).getView();
		for (int id : new int[] {R.id.btn_pause, R.id.btn_ringtone, R.id.btn_savepreset, R.id.btn_discardtimer}) {
			assertHint(page.findViewById(id));
		}
		Host.await(() -> notification(0) != null && "Dismiss;Pause;".equals(actions(notification(0)))); // the launch's refresh
	}

	private static void assertHint(View button) {
		// The long click must be handled, and MainScreenJobsTest.find must locate a TextView for
		// the description in the latest toast's view; the description doubles as the failure
		// message.
		assertTrue(button.performLongClick());
		String description = button.getContentDescription().toString();
		assertNotNull(description, MainScreenJobsTest.find(ShadowToast.getLatestToast().getView(), TextView.class, description));
	}
}
