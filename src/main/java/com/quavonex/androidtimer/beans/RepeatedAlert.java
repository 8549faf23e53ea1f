package com.quavonex.androidtimer.beans;

public class RepeatedAlert {
  // e.g. 3 seconds left
  // e.g. 3 minutes left
  private String description;

  // e.g. after 10 minutes this alert will be fired again
  private int intervalInSeconds;

  /**
   * Starts at 0. Only the setter changes it; this class never counts on its own.
   */
  private int howManyAlreadyFired;

  /**
   * description stays null until setDescription is called.
   */
  public RepeatedAlert(int _intervalInSeconds) {
    this.intervalInSeconds = _intervalInSeconds;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getHowManyAlreadyFired() {
    return howManyAlreadyFired;
  }

  public void setHowManyAlreadyFired(int howManyAlreadyFired) {
    this.howManyAlreadyFired = howManyAlreadyFired;
  }

  public int getIntervalInSeconds() {
    return intervalInSeconds;
  }
}
