package com.quavonex.androidtimer.beans;

/**
 * A one-shot alert placed a fixed number of seconds after the timer started. hasFired stops it
 * from firing a second time.
 */
public class OneShotAlertAfterTimerStarts {
  private String description;

  // the time in seconds after the timer was started, in which the alert will fire
  private int alertTime;

  // if the alert was already executed before
  private boolean hasFired;

  /**
   * New alerts start unfired. Use the two-argument form to restore a saved fired state.
   */
  public OneShotAlertAfterTimerStarts(int _alertTime) {
    this(_alertTime, false);
  }

  public OneShotAlertAfterTimerStarts(int _alertTime, boolean _hasFired) {
    this.alertTime = _alertTime;
    this.hasFired = _hasFired;
  }

  public void setHasFired(boolean hasFired) {
    this.hasFired = hasFired;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getAlertTime() {
    return alertTime;
  }

  public boolean hasFired() {
    return hasFired;
  }

}
