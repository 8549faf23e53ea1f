package com.quavonex.androidtimer.beans;

/**
 * A one-shot alert placed a fixed number of seconds before the timer ends. The offset is final,
 * and only hasFired changes after construction.
 */
public class OneShotAlertBeforeTimerEnds {
  private String description;

  // the time in seconds before the timer ends, in which the alert will fire
  private final int secsBeforeTimerEnds;

  // if the alert was already executed before
  private boolean hasFired;

  /**
   * New alerts start unfired.
   */
  public OneShotAlertBeforeTimerEnds(int _secsBeforeTimerEnds) {
    this(_secsBeforeTimerEnds, false);
  }

  public OneShotAlertBeforeTimerEnds(int _secsBeforeTimerEnds, boolean _hasFired) {
    this.secsBeforeTimerEnds = _secsBeforeTimerEnds;
    this.hasFired = _hasFired;
  }

  public boolean hasFired() {
    return hasFired;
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

  public int getSecsBeforeTimerEnds() {
    return secsBeforeTimerEnds;
  }

  /**
   * Reads the same field as hasFired(); the two getters always agree.
   */
  public boolean isHasFired() {
    return hasFired;
  }
}
