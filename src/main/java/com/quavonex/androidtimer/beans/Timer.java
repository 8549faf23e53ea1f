/*
 * Holds one countdown's state: a label, a start instant in epoch milliseconds, a base duration
 * plus any seconds added later, paused and running flags, an id, a ringtone URI string, and a
 * snapshot pair recording how much time had elapsed at a given wall-clock moment. The receivers
 * look timers up by id, copy them with the copy constructor, change the copy and hand it back to
 * the service. The state goes to and from JSON with Gson. getRingtoneUri resolves a playable
 * ringtone lazily and caches the answer in the timer.
 */
package com.quavonex.androidtimer.beans;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.quavonex.androidtimer.PreferencesManager;

public class Timer {
  private String label;
  private long startedWhen; // in milliseconds UTC starting from 1970-01-01T00:00:00Z
  private int durationInSeconds;
  private boolean isPaused;
  private boolean isRunning;
  /**
   * Set as a pair with instanceCreatedTime: the elapsed time reported by TimeManager at that
   * instant. The pause and play receivers write both together, and resetTimer zeroes this one and
   * sets the other to now.
   */
  private long elapsedTimeWhenInstanceCreated;
  private long instanceCreatedTime;
  private String ringtoneUri;

  /**
   * Kept apart from durationInSeconds so the base duration is preserved: with 300 s base and
   * addSeconds(60) called twice, the total reads 420 and resetTimer brings it back to 300.
   */
  private int secondsPostAdded=0;

  /**
   * Stays -1 until setID is called. The receivers find the timer to act on by comparing this value
   * with the id carried in their intent.
   */
  private int mID=-1;

  /**
   * Copies all ten fields, so a receiver can change the copy and pass it to updateTimer without
   * touching the instance in the service's list.
   */
  public Timer(Timer timer) {
    this.label = timer.label;
    this.startedWhen = timer.startedWhen;
    this.durationInSeconds = timer.durationInSeconds;
    this.isPaused = timer.isPaused;
    this.isRunning = timer.isRunning;
    this.ringtoneUri = timer.ringtoneUri;
    this.elapsedTimeWhenInstanceCreated = timer.elapsedTimeWhenInstanceCreated;
    this.instanceCreatedTime = timer.instanceCreatedTime;
    this.secondsPostAdded = timer.secondsPostAdded;
    this.mID = timer.mID;

  }

  public Timer(String _label, int _durationInSeconds, long _startedWhenInMS) {
    this.label=_label;
    this.durationInSeconds=_durationInSeconds;
    this.startedWhen=_startedWhenInMS;
  }

  public Timer(String _label, int _durationInSeconds) {
    // Long.MIN_VALUE stands in for the start time until resetTimer or setStartedWhen replaces it.
    this(_label, _durationInSeconds, Long.MIN_VALUE);
  }


  public String getLabel() {
    return label;
  }
  public void setLabel(String label) {
    this.label = label;
  }

  public long getStartedWhen() {
    return startedWhen;
  }
  public void setStartedWhen(long startedWhen) {
    this.startedWhen = startedWhen;
  }

  public int getTotalDurationInSeconds() {
    return this.durationInSeconds+this.secondsPostAdded;
  }

  public void setDurationInSeconds(int durationInSeconds) {
    this.durationInSeconds = durationInSeconds;
  }

  /**
   * Adds to the running total of extra seconds. A negative argument lowers
   * getTotalDurationInSeconds by that amount.
   */
  public void addSeconds(int secondsToAdd) {
    this.secondsPostAdded += secondsToAdd;
  }

  public int getSecondsPostAdded() {
    return this.secondsPostAdded;
  }

  public boolean isPaused() {
    return isPaused;
  }
  public void setPaused(boolean isPaused) {
    this.isPaused = isPaused;
  }

  public boolean isRunning() {
    return isRunning;
  }

  public void setRunning(boolean isRunning) {
    this.isRunning = isRunning;
  }

  public long getElapsedTimeWhenInstanceCreated() {
    return elapsedTimeWhenInstanceCreated;
  }

  public void setElapsedTimeWhenInstanceCreated(long elapsedTimeWhenInstanceCreated) {
    this.elapsedTimeWhenInstanceCreated = elapsedTimeWhenInstanceCreated;
  }

  public long getInstanceCreatedTime() {
    return instanceCreatedTime;
  }

  public void setInstanceCreatedTime(long instanceCreatedTime) {
    this.instanceCreatedTime = instanceCreatedTime;
  }

  public void setID(int i) {
    this.mID = i;
  }

  public int getID() {
    return this.mID;
  }

  /**
   * Resolves in order: the stored URI if RingtoneManager still returns a ringtone for it, then the
   * default from preferences if resolvable, then the system default alarm, notification and
   * ringtone sounds. The chosen URI is written back, so the call changes the timer's JSON and
   * equals.
   */
  public Uri getRingtoneUri(Context ctx) {
    if (this.ringtoneUri!=null) {
      Ringtone ringtone=RingtoneManager.getRingtone(ctx, Uri.parse(this.ringtoneUri));
      if (ringtone==null) {
        // Dropping a URI that no longer resolves sends control into the fallback chain below.
        this.ringtoneUri=null;
      }
    }

    if (this.ringtoneUri==null) {
      PreferencesManager pm=new PreferencesManager(ctx);
      String preferencesUri=pm.getDefaultRingtone();

      if (preferencesUri!=null && RingtoneManager.getRingtone(ctx, Uri.parse(preferencesUri))!=null) {
        this.ringtoneUri=preferencesUri;
      }
      else {
        Uri alarmUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmUri==null || (RingtoneManager.getRingtone(ctx, alarmUri))==null) {
          alarmUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          if (alarmUri==null || (RingtoneManager.getRingtone(ctx, alarmUri))==null) {
            alarmUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
          }
        }
        this.ringtoneUri=alarmUri.toString();
      }
    }

    return Uri.parse(this.ringtoneUri);
  }

  public void setRingtoneUri(Uri ringtoneUri) {
    this.ringtoneUri=ringtoneUri.toString();
  }

  /**
   * Starts the timer afresh from now, with zero elapsed and no added seconds. Both time stamps get
   * the same value. The paused and running flags are left alone, so callers set them afterwards.
   */
  public void resetTimer() {
    this.elapsedTimeWhenInstanceCreated=0;
    this.secondsPostAdded = 0;
    this.startedWhen=System.currentTimeMillis();
    this.instanceCreatedTime = this.startedWhen;
  }

  public String toJSON() {
    Gson gson = new Gson();
    String timerJSON=gson.toJson(this);
    return timerJSON;
  }

  /**
   * Timer has no no-arg constructor, so Gson builds it without running constructors or field
   * initialisers. A field missing from the JSON stays at Java's default, so mID becomes 0, not -1.
   */
  public static Timer fromJSON(String jsonTimer) {
    Gson gson = new Gson();
    Timer timer=gson.fromJson(jsonTimer, Timer.class);
    return timer;
  }

  @Override
  public boolean equals(Object o) {
    if (o==null) return false;
    if (!o.getClass().equals(Timer.class)) return false;

    Timer t=(Timer)o;
    if (this.isPaused!=t.isPaused ||
      this.isRunning!=t.isRunning ||
      this.mID!= t.mID ||
      this.durationInSeconds!=t.durationInSeconds ||
      this.elapsedTimeWhenInstanceCreated != t.elapsedTimeWhenInstanceCreated ||
      (this.label==null?t.label!=null:!this.label.equals(t.label)) ||
      (this.ringtoneUri==null?t.ringtoneUri!=null:!this.ringtoneUri.equals(t.ringtoneUri)) ||
      this.startedWhen!=t.startedWhen ||
      this.secondsPostAdded!=t.secondsPostAdded
      ) return false;

    return true;
  }

}
