/*
 * Tracks a countdown's elapsed milliseconds against a duration in seconds, adding wall-clock time
 * between update calls only while not paused. updateFromTimer loads the duration, start, saved
 * elapsed time, sync time and pause state from a Timer. update then copies the elapsed time and
 * duration into a TimeInfo, whose getters derive the remaining and elapsed figures.
 */
package com.quavonex.androidtimer;

import com.quavonex.androidtimer.beans.Timer;

public class TimeManager {
	private long startingPoint = Long.MIN_VALUE;
	/**
	 * MIN_VALUE on both fields marks "not set yet". isConfigured turns true only after setDuration
	 * and setStartingPoint have each been called, in either order.
	 */
	private int durationInSeconds = Integer.MIN_VALUE;
	
	private long _lastSyncTime = 0;
	private long _elapsedTime = 0;
	private boolean paused = false;
	private boolean isConfigured = false;
	
	public long getStartingPoint() {
		return startingPoint;
	}
	
	public int getDurationInSeconds() {
		return durationInSeconds;
	}
	
	public TimeManager() { };
	public TimeManager(Timer timer) {
		updateFromTimer(timer);
	}
	
	public void update(TimeInfo info) {
		if (!paused) {
			long now = System.currentTimeMillis();
			_elapsedTime += now - _lastSyncTime;
			_lastSyncTime = now;

			if (info != null) {
				info._elapsedTime = _elapsedTime;
				info.durationInSeconds = durationInSeconds;
			}
		}
		else {
			// Paused
			_lastSyncTime = System.currentTimeMillis();
			if (info != null) {
				info._elapsedTime = _elapsedTime;
				info.durationInSeconds = durationInSeconds;
			}
		}
	}
	
	
	public void setDuration(int durationInSecs) {
		this.durationInSeconds = durationInSecs;
		if (startingPoint != Long.MIN_VALUE) {
			isConfigured = true;
		}
	}
	
	public void setDuration(int hours, int minutes, int seconds) {
		setDuration(hours * 60 * 60 + minutes * 60 + seconds);
	}
	
	public void pauseOn() {
		paused = true;
	}
	
	public void pauseOff() {
		paused = false;
	}
	public void setStartingPoint(long startingPoint) {
		this.startingPoint = startingPoint;
		_lastSyncTime = this.startingPoint;
		_elapsedTime = 0;
		if (durationInSeconds != Integer.MIN_VALUE) {
			isConfigured = true;
		}
	}
	
	public boolean isConfigured() {
		return isConfigured;
	}
	
	public void set_lastSyncTime(long _lastSyncTime) {
		this._lastSyncTime = _lastSyncTime;
	}
	public void set_elapsedTime(long _elapsedTime) {
		this._elapsedTime = _elapsedTime;
	}
	
	public boolean isRunning() {
		return !paused && isConfigured();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void updateFromTimer(Timer mTimer) {
		setDuration(mTimer.getTotalDurationInSeconds());
		// setStartingPoint resets the elapsed and sync times, so the two setters after it must
		// stay after it or the saved values are lost.
		setStartingPoint(mTimer.getStartedWhen());
		set_elapsedTime(mTimer.getElapsedTimeWhenInstanceCreated());
		set_lastSyncTime(mTimer.getInstanceCreatedTime());
		
		if (mTimer.isPaused()) {
			pauseOn();
		}
		else {
			pauseOff();
		}
	}
	
	
	public TimeInfo update() {
		TimeInfo toRet = new TimeInfo();
		update(toRet);
		return toRet;
	}
	
	public static class TimeInfo {
		private int durationInSeconds = Integer.MIN_VALUE;
		private long _elapsedTime = 0;
		public int getRemainingHours() {
			// Remaining figures are totals, not clock fields: 3700 s left gives 1 hour, 61 minutes
			// and 3700 seconds. Elapsed milliseconds are truncated to whole seconds first.
			return (int) (durationInSeconds - _elapsedTime / 1000) / 3600;
		}
		public int getRemainingMinutes() {
			return (int) (durationInSeconds - _elapsedTime / 1000) / 60;
		}
		public int getRemainingSeconds() {
			return (int) (durationInSeconds - _elapsedTime / 1000);
		}
		public long getRemainingTime() {
			return durationInSeconds * 1000 - _elapsedTime;
		}
		public int getElapsedHours() {
			return (int) (_elapsedTime/1000/3600);
		}
		public int getElapsedMinutes() {
			return (int) (_elapsedTime/1000/60);
		}
		public int getElapsedSeconds() {
			return (int) (_elapsedTime/1000);
		}
		public long getElapsedTime() {
			return _elapsedTime;
		}
		
		public double getProgressPercentage() {
			// Returns a fraction rather than a percentage: 30000 ms elapsed of 60 s gives 0.5.
			return (double)_elapsedTime / (durationInSeconds * 1000);
		}
	}
}
