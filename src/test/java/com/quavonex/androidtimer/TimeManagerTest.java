/*
 * Checks TimeManager's arithmetic from a duration and a start time: remaining and elapsed parts,
 * progress as a fraction, negative remaining time when overdue, paused spans left out, and
 * managers built from a paused or running Timer. Starts are set against the real clock, so elapsed
 * values get a margin.
 */
package com.quavonex.androidtimer;

import static org.junit.Assert.*;

import com.quavonex.androidtimer.beans.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {

	@Test
	public void timeManagerGivesDurationRemainingElapsedAndProgress() {
		TimeManager tm = new TimeManager();
		tm.setDuration(1, 2, 3);
		// A duration alone does not configure it; 1 h 2 min 3 s is 3723 s.
		assertFalse(tm.isConfigured());
		assertEquals(3723, tm.getDurationInSeconds());
		tm.setDuration(2, 0, 0);
		tm.setStartingPoint(System.currentTimeMillis() - 1530000);
		assertTrue(tm.isRunning());
		TimeManager.TimeInfo info = tm.update();
		long e = info.getElapsedTime();
		assertTrue(e >= 1530000 && e < 1560000);
		assertEquals(7200000 - e, info.getRemainingTime());
		assertEquals(7200 - e / 1000, info.getRemainingSeconds());
		// About 5670 s remain: 1 whole hour, yet 94 remaining minutes, the total rather than the
		// 34 past the hour.
		assertEquals(1, info.getRemainingHours());
		assertEquals(94, info.getRemainingMinutes());
		assertEquals(25, info.getElapsedMinutes());
		assertEquals(0, info.getElapsedHours());
		assertEquals(e / 7200000.0, info.getProgressPercentage(), 1e-9);

		TimeManager over = new TimeManager();
		over.setStartingPoint(System.currentTimeMillis() - 90000);
		// Started 90 s ago on a 60 s duration: 30 s over, progress 1.5; setting the start first
		// still configures it.
		over.setDuration(0, 1, 0);
		info = over.update();
		assertTrue(over.isConfigured());
		assertTrue(info.getRemainingTime() <= -30000 && info.getRemainingSeconds() <= -30);
		assertTrue(info.getProgressPercentage() >= 1.5);
	}

	@Test
	public void pausedSpansAreNotCounted() {
		long now = System.currentTimeMillis();
		TimeManager tm = new TimeManager();
		tm.setDuration(0, 2, 0);
		tm.setStartingPoint(now - 30000);
		assertTrue(tm.isRunning());
		assertEquals(30000, tm.update().getElapsedTime(), 1000);
		tm.pauseOn();
		// While paused, moving the last sync an hour back adds nothing; after pauseOff only the 10
		// s since the sync count, leaving 80 of 120 s.
		tm.set_lastSyncTime(now - 3600000);
		assertEquals(30000, tm.update().getElapsedTime(), 1000);
		tm.pauseOff();
		tm.set_lastSyncTime(System.currentTimeMillis() - 10000);
		TimeManager.TimeInfo info = tm.update();
		assertEquals(40000, info.getElapsedTime(), 1000);
		assertEquals(80, info.getRemainingSeconds(), 1);
		assertEquals(1, info.getRemainingMinutes());
	}

	@Test
	public void timerIsReadBackPausedOrRunning() {
		long now = System.currentTimeMillis();
		Timer t = new Timer("tea", 3 * 3600, now - 7200000);
		t.setElapsedTimeWhenInstanceCreated(600000);
		t.setInstanceCreatedTime(now - 3600000);
		// 3 h plus 60 s is 10860 s; paused, only the stored 600 s count, leaving 10260 s, 2 h 51
		// min.
		t.addSeconds(60);
		t.setPaused(true);
		TimeManager.TimeInfo paused = new TimeManager(t).update();
		assertEquals(600000, paused.getElapsedTime());
		assertEquals(10860 - 600, paused.getRemainingSeconds());
		assertEquals(2, paused.getRemainingHours());
		t.setPaused(false);
		TimeManager.TimeInfo running = new TimeManager(t).update();
		// Running, the 3600 s since the instance was created add to the stored 600 s; the start 2
		// h ago is not used.
		assertEquals(4200000, running.getElapsedTime(), 1000);
		assertEquals(4200000 / 10860000.0, running.getProgressPercentage(), 0.001);
	}
}
