/*
 * Test support that stands in for the platform. It creates TimerService and registers its binder,
 * so that bindService calls from the app connect. It launches MainActivity and drives the main
 * looper. It polls for work done on background threads, builds running Timer beans, and reads the
 * activity's pager adapter. startTimerService must come before launchMain, or the activity's
 * bindService has nothing to connect to.
 */
package com.quavonex.androidtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quavonex.androidtimer.adapters.TimerPagerAdapter;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The host's part for tests: what Android does around the app's components and Robolectric does not
 * (a created service whose binder bindService hands on), and waiting for the app's own threads.
 */
public final class Host {

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates TimerService as Android would and hands its binder to every bindService for it. */
	public static TimerService startTimerService() {
		Intent intent = new Intent(app(), TimerService.class);
		// Only create() is run; onBind is called directly below, and its binder is what every
		// later bindService receives.
		TimerService service = Robolectric.buildService(TimerService.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TimerService.class),
				service.onBind(intent));
		return service;
	}

	/** Launches MainActivity with the given intent (the launcher intent when null) and runs the main looper. */
	public static MainActivity launchMain(Intent intent) {
		if (intent == null) {
			// A null intent is replaced by the package's launcher intent, so the activity starts
			// as it would from the home screen.
			intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		// Runs every task queued on the main looper up to the current fake time, without moving
		// the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's clock forward, e.g. past the app's postDelayed steps. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Waits up to five seconds for the app's background threads (file writes, notifications). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and idles the main looper between polls, so results that a background
		// thread posts back to the main thread run too. After 5000 ms of wall-clock time the
		// condition fails with an AssertionError.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** A running timer of the given length, started the given milliseconds ago. */
	public static Timer running(String label, int seconds, long startedAgoMs) {
		// Wall-clock based: for example, running("a", 600, 5000) started 5 s ago and has 595 s
		// left.
		long then = System.currentTimeMillis() - startedAgoMs;
		Timer t = new Timer(label, seconds, then);
		// The instance-created time is set to the start time, so the timer counts as having run
		// without a break since then.
		t.setInstanceCreatedTime(then);
		t.setRunning(true);
		return t;
	}

	/** The activity's pager adapter, the pages as the app holds them. */
	public static TimerPagerAdapter pages(MainActivity activity) throws Exception {
		// Read by reflection, because MainActivity keeps the adapter in a private field named
		// mAdapter; renaming that field breaks every caller.
		Field field = MainActivity.class.getDeclaredField("mAdapter");
		field.setAccessible(true);
		return (TimerPagerAdapter) field.get(activity);
	}
}
