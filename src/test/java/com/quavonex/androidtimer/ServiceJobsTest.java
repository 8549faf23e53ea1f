/*
 * Drives TimerService through the platform: saving timers to files and restoring them, alarms,
 * per-timer notifications and their actions, times-up ringing and restart after boot. Each test
 * acts through the service, pending intents or broadcasts, then idles or awaits before checking
 * shadow state. Background saves and notification refreshes run off the main looper, so Host.await
 * polls for them. knownMedia() makes every ringtone playable and records each MediaPlayer the
 * service creates.
 */
package com.quavonex.androidtimer;

import static android.media.AudioManager.STREAM_ALARM;
import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.receivers.TimesUpReceiver;
import com.quavonex.androidtimer.services.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	static void pref(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
		// Only Boolean and String preferences are written; any other value is cast to String.
		// commit() writes at once, so the service sees the value when it starts.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	static Notification notification(int id) {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static String actions(Notification n) {
		String s = "";
		for (Notification.Action a : n.actions) s += a.title + ";";
		return s;
	}

	/** The host's part: every uri is known media. Returns the players in creation order. */
	static List<MediaPlayer> knownMedia() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every data source reads as valid media with 1000 ms duration and no preparation delay,
		// so ringtones can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	static AudioManager audio() {
		return (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
	}

	static boolean vibrating() {
		return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	static MediaPlayer last(List<MediaPlayer> players) {
		return players.get(players.size() - 1);
	}

	static void send(PendingIntent pi) throws Exception {
		pi.send();
		// Idles after sending so the receiver or service work the intent triggers has run before
		// the asserts.
		Host.idle();
	}

	static TimerService restart(Intent start) {
		// Starts a new service instance from the captured start intent, as the system would, and
		// returns it once onStartCommand has run.
		return Robolectric.buildService(TimerService.class, start).create().startCommand(0, 1).get();
	}

	@Test
	public void job12_timersAreSavedAndANewServiceRestoresAndRearmsThem() throws Exception {
		TimerService service = Host.startTimerService();
		File files = new File(Host.app().getApplicationInfo().dataDir, "files");
		service.addTimer(running("tea", 600, 0));
		// Saves run in the background, so the IDs file is polled until it lists tea's ID 0.
		Host.await(() -> "[0]".equals(TimerService.readFile(new File(files, "timerIDs.json")))); // one save at a time
		service.addTimer(running("egg", 300, 0));
		Host.await(() -> "[0,1]".equals(TimerService.readFile(new File(files, "timerIDs.json")))
				&& new File(files, "timer_1.json").exists());
		assertEquals("egg", Timer.fromJSON(TimerService.readFile(new File(files, "timer_1.json"))).getLabel());
		// Each running timer has one alarm scheduled.
		assertEquals(2, alarms().getScheduledAlarms().size());

		service.onDestroy();
		// Destroying the service cancels the alarms. The restarted service restores both timers
		// and schedules both alarms again.
		assertEquals(0, alarms().getScheduledAlarms().size());
		TimerService again = restart(shadowOf(Host.app()).getNextStartedService());
		assertEquals("tea", again.getTimers().get(0).getLabel());
		assertEquals(2, alarms().getScheduledAlarms().size());
		// Holding the list's lock stalls pizza's save inside TimerService.run. The service is
		// destroyed while that save waits, and once the lock is released the IDs file still gains
		// ID 2.
		synchronized (again.getTimers()) { // pizza's save waits for the list until the service is destroyed
			assertEquals(2, again.addTimer(running("pizza", 60, 0)));
			Host.await(() -> Thread.getAllStackTraces().values().stream()
					.anyMatch(stack -> stack.length > 0 && stack[0].toString().contains("TimerService.run(")));
			again.onDestroy();
		}
		Host.await(() -> "[0,1,2]".equals(TimerService.readFile(new File(files, "timerIDs.json"))));
	}

	@Test
	public void job13_oneNotificationPerTimerAtTheSetIntervalOpensItsPage() throws Exception {
		pref("notification_update_interval", "30");
		TimerService service = Host.startTimerService();
		service.addTimer(running("tea", 600, 0));
		service.addTimer(running("egg", 7230, 0));
		// With a 30 s interval there is no notification at 29 s, and there is one at 30 s.
		Host.idleFor(29000);
		assertNull(notification(1));
		Host.idleFor(1000);
		Notification n = notification(1);
		assertEquals("egg", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Egg's 7230 s minus the 30 s elapsed leaves 7200 s, shown as "2 h 0 min left".
		assertEquals("2 h 0 min left", text(n));
		assertNotNull(n.getLargeIcon());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// A running timer offers Dismiss and Pause.
		assertEquals("Dismiss;Pause;", actions(n));

		send(n.contentIntent);
		// The notification's tap intent is fed to a new activity, which selects egg's page.
		MainActivity main = Host.launchMain(shadowOf(Host.app()).getNextStartedActivity());
		int page = ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
		assertEquals("egg", Host.pages(main).getItem(page).getTimer().getLabel());
	}

	@Test
	public void job14_notificationActionsPausePlayRestartDismiss() throws Exception {
		TimerService service = Host.startTimerService();
		// Tea starts 60 s into its run. Egg starts 3700 s into a 60 s run, so it has already
		// finished and offers Restart.
		service.addTimer(running("tea", 600, 60000));
		service.addTimer(running("egg", 60, 3700000));
		MainActivity main = Host.launchMain(null);
		Host.await(() -> notification(1) != null);

		// actions[1] is Pause, Play or Restart, depending on the timer's state.
		send(notification(0).actions[1].actionIntent);
		Timer tea = service.getTimers().get(0);
		assertTrue(tea.isPaused() && Host.pages(main).getItem(0).getTimer().isPaused());
		long elapsed = new TimeManager(tea).update().getElapsedTime();
		// The elapsed time after pausing starts from the 60 s already run and stays below 90 s.
		assertTrue(elapsed >= 60000 && elapsed < 90000);
		Host.await(() -> "Dismiss;Play;".equals(actions(notification(0))));
		// Moving the creation time back an hour while paused must not change the elapsed time
		// after Play, within 2 s.
		tea.setInstanceCreatedTime(tea.getInstanceCreatedTime() - 3600000);
		send(notification(0).actions[1].actionIntent);
		tea = service.getTimers().get(0);
		assertFalse(tea.isPaused());
		assertEquals(elapsed, new TimeManager(tea).update().getElapsedTime(), 2000);
		Host.await(() -> "Dismiss;Pause;".equals(actions(notification(0))));

		assertEquals("Dismiss;Restart;", actions(notification(1)));
		send(notification(1).actions[1].actionIntent);
		// Restart brings egg back to about 60 s remaining.
		assertEquals(60, new TimeManager(service.getTimers().get(1)).update().getRemainingSeconds(), 2);
		Host.await(() -> "Dismiss;Pause;".equals(actions(notification(1))));

		// actions[0] is Dismiss. It removes egg from the service, clears its notification and
		// leaves 2 pages: tea's page and the empty one.
		send(notification(1).actions[0].actionIntent);
		assertEquals(1, service.getTimers().size());
		assertNull(notification(1));
		assertEquals(2, Host.pages(main).getCount());
	}

	@Test
	public void job15_timesUpOpensAlarmScreenRingsAtSetVolumeVibratesRefreshes() throws Exception {
		pref("alert_volume", "50");
		List<MediaPlayer> players = knownMedia();
		// The alarm stream starts at 2; while ringing it is raised to max, and it is set back to 2
		// once both ringtones stop.
		audio().setStreamVolume(STREAM_ALARM, 2, 0);
		TimerService service = Host.startTimerService();
		// Tea's 5 s have already passed, but nothing rings or shows until its alarm fires.
		service.addTimer(running("tea", 5, 10000));
		assertNull(notification(0));

		// Firing tea's alarm opens TimesUpActivity with tea as JSON, plays at the volume set by
		// alert_volume and vibrates.
		send(alarms().getNextScheduledAlarm().operation);
		Intent screen = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(TimesUpActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("tea", Timer.fromJSON(screen.getStringExtra("TIMER")).getLabel());
		assertTrue(last(players).isPlaying());
		assertEquals(0.1505f, shadowOf(last(players)).getLeftVolume(), 0.001f);
		assertEquals(audio().getStreamMaxVolume(STREAM_ALARM), audio().getStreamVolume(STREAM_ALARM));
		assertTrue(vibrating());
		Host.await(() -> notification(0) != null);
		assertEquals("Dismiss;Restart;", actions(notification(0)));

		MediaPlayer tea = last(players);
		Notification teaShown = notification(0);
		service.addTimer(running("egg", 5, 10000)); // rings while tea still rings
		// Egg rings on its own new player while tea's keeps playing.
		send(TimesUpReceiver.getPendingIntentForTimeIsUp(Host.app(), service.getTimers().get(1)));
		assertTrue(tea.isPlaying() && last(players) != tea && last(players).isPlaying());
		service.shutDownRingtone(service.getTimers().get(0));
		service.shutDownRingtone(service.getTimers().get(1));
		assertEquals(2, audio().getStreamVolume(STREAM_ALARM));
		// Waits for egg's notification and tea's refresh, so that no late post reaches the next
		// test.
		Host.await(() -> notification(1) != null && notification(0) != teaShown); // egg's refresh, before the next test
	}

	@Test
	public void job16_bootStartsTheServiceWhichRestoresAndRearms() throws Exception {
		Host.startTimerService().addTimer(running("tea", 600, 0));
		File ids = new File(Host.app().getApplicationInfo().dataDir, "files/timerIDs.json");
		Host.await(() -> "[0]".equals(TimerService.readFile(ids)));
		// Takes the first service's alarm off the shadow's list, so the count after the restart
		// counts only the restored service's alarms.
		alarms().getNextScheduledAlarm();
		// Cleared so that the next started service found below is the one the boot broadcast
		// started.
		shadowOf(Host.app()).clearStartedServices();

		// The boot broadcast starts TimerService, which restores tea from the saved files and
		// schedules its single alarm again.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertEquals(TimerService.class.getName(), start.getComponent().getClassName());
		assertEquals("tea", restart(start).getTimers().get(0).getLabel());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
}
