/*
 * Exercises TimerService and RingtoneHelper under Robolectric: the ids addTimer hands out, each
 * timer's notification text and buttons, how a ringtone sets player volume and the alarm stream
 * and restores the stream even when its player fails, and how the times-up alarm treats paused
 * timers, the vibration preference and silencing. Each test starts its own service through Host
 * and reads players, notifications, audio and alarms through helpers imported from
 * ServiceJobsTest.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.ServiceJobsTest.*;
import static android.media.AudioManager.STREAM_ALARM;
import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.*;
import android.net.Uri;

import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.receivers.TimesUpReceiver;
import com.quavonex.androidtimer.services.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	@Test
	public void addTimerGivesTheLastIdPlusOne() {
		TimerService service = Host.startTimerService();
		assertEquals(0, service.addTimer(running("a", 60, 0)));
		Timer b = running("b", 60, 0);
		assertEquals(1, service.addTimer(b));
		assertEquals(2, service.addTimer(running("c", 60, 0)));
		// After b (id 1) is removed two timers remain, yet d gets 3: ids go on from the last one
		// given and a freed id is not reused.
		service.removeTimer(b);
		assertEquals(3, service.addTimer(running("d", 60, 0)));
	}

	@Test
	public void notificationTextsAndActions() {
		TimerService service = Host.startTimerService();
		// 11130 s is 3 h 5 min 30 s; after the 10 s idle below, 11120 s remain, shown as hours and
		// minutes only.
		service.addTimer(running("long", 3 * 3600 + 5 * 60 + 30, 0));
		service.addTimer(running("short", 50, 0));
		// Started 3960000 ms (66 min) ago with a 60 s duration, so 65 min over, shown as 1 h 5
		// min.
		service.addTimer(running("over", 60, 3960000));
		// A paused timer counts only its stored elapsed 10000 ms, so 50 of its 60 s remain however
		// long ago it started, and it offers Play where a running one offers Pause.
		Timer paused = running("paused", 60, 3960000);
		paused.setPaused(true);
		paused.setRunning(false);
		paused.setElapsedTimeWhenInstanceCreated(10000);
		service.addTimer(paused);
		Host.idleFor(10000);
		assertEquals("3 h 5 min left", text(notification(0)));
		assertEquals("Less than a minute left", text(notification(1)));
		assertEquals("Dismiss;Pause;", actions(notification(1)));
		assertEquals("Over by 1 h 5 min", text(notification(2)));
		assertEquals("Dismiss;Restart;", actions(notification(2)));
		assertEquals("Less than a minute left", text(notification(3)));
		assertEquals("Dismiss;Play;", actions(notification(3)));
	}

	/** The host's part: a player whose prepare fails once the test marks it unplayable. */
	@Implements(MediaPlayer.class)
	public static class ShadowUnpreparableMediaPlayer extends ShadowMediaPlayer {
		boolean unplayable;

		@Implementation
		@Override
		protected void prepare() {
			if (unplayable) throw new IllegalStateException("unplayable");
			super.prepare();
		}
	}

	@Test
	@Config(shadows = ShadowUnpreparableMediaPlayer.class)
	public void ringtoneVolumeCurveRestoreAndFallback() {
		Context app = Host.app();
		List<MediaPlayer> players = knownMedia();
		int max = audio().getStreamMaxVolume(STREAM_ALARM);
		audio().setStreamVolume(STREAM_ALARM, 2, 0);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		for (int percent : new int[] {0, 90}) {
			RingtoneHelper.IEndRingtoneInterface ring = RingtoneHelper.playRingtone(app, uri, percent);
			assertTrue(last(players).isPlaying());
			// Percent 90 gives 0.5 and percent 0 gives 0; both fit 1 − ln(100 − p) / ln 100. For
			// both, the stream sits at its maximum while playing.
			assertEquals(percent == 0 ? 0f : 0.5f, shadowOf(last(players)).getLeftVolume(), 0.001f);
			assertEquals(max, audio().getStreamVolume(STREAM_ALARM));
			ring.stopPlaying();
			ring.restoreVolume(app);
			assertFalse(ring.isPlaying());
			assertEquals(2, audio().getStreamVolume(STREAM_ALARM));
		}

		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			if (players.add(player) && players.size() == 1) {
				// The first player made gets EMULATE in INITIALIZED, so calls made on it out of
				// state act as on a device; playRingtone still ends up playing, with the alarm
				// stream at max / 2 for 50 percent.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				shadow.setState(ShadowMediaPlayer.State.INITIALIZED);
			}
		});
		RingtoneHelper.IEndRingtoneInterface ring = RingtoneHelper.playRingtone(app, uri, 50);
		assertTrue(ring.isPlaying());
		assertEquals(max / 2, audio().getStreamVolume(STREAM_ALARM));
		ring.stopPlaying();
		ring.restoreVolume(app);
		assertEquals(2, audio().getStreamVolume(STREAM_ALARM));

		// Now the first player's prepare throws; restoreVolume must still bring back 2 although
		// that player never played.
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			if (players.add(player) && players.size() == 1) ((ShadowUnpreparableMediaPlayer) shadow).unplayable = true;
		});
		ring = RingtoneHelper.playRingtone(app, uri, 50); // prepare fails after the stream was raised
		assertEquals(max / 2, audio().getStreamVolume(STREAM_ALARM));
		ring.stopPlaying();
		ring.restoreVolume(app);
		assertEquals(2, audio().getStreamVolume(STREAM_ALARM));
	}

	@Test
	public void timesUpSkipsPausedTimersVibratesOnlyWhenEnabledSilencingRestores() throws Exception {
		List<MediaPlayer> players = knownMedia();
		audio().setStreamVolume(STREAM_ALARM, 2, 0);
		pref("vibration", false);
		TimerService service = Host.startTimerService();
		Timer paused = running("paused", 5, 10000);
		paused.setPaused(true);
		paused.setRunning(false);
		service.addTimer(paused);
		// The alarm for the paused 5 s timer fires, but no alarm screen starts for it.
		send(alarms().getNextScheduledAlarm().operation);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		service.addTimer(running("tea", 5, 10000));
		send(alarms().getNextScheduledAlarm().operation);
		assertNotNull(shadowOf(Host.app()).getNextStartedActivity());
		MediaPlayer first = last(players);
		assertTrue(first.isPlaying());
		assertFalse(vibrating());

		pref("vibration", true);
		// Sending the times-up intent again stops the first player and plays a new one, now also
		// vibrating since the preference was turned on.
		send(TimesUpReceiver.getPendingIntentForTimeIsUp(Host.app(), service.getTimers().get(1)));
		assertFalse(first.isPlaying());
		assertTrue(last(players).isPlaying());
		assertTrue(vibrating());

		// Removing the ringing timer silences player and vibrator and returns the alarm stream to
		// the 2 it had before ringing.
		service.removeTimer(service.getTimers().get(1));
		assertFalse(last(players).isPlaying());
		assertFalse(vibrating());
		assertEquals(2, audio().getStreamVolume(STREAM_ALARM));
	}
}
