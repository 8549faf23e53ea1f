/*
 * Pauses or resumes a timer from a broadcast. The intent's action decides which, and its extra
 * gives the timer id. onReceive stores action, id and context in fields and starts TimerService.
 * It then either uses an already available binder or binds and works in the connection callback,
 * which unbinds afterwards. The work reads the current elapsed time from a TimeManager built on a
 * copy of the timer, flips the paused and running flags and re-anchors the elapsed snapshot at the
 * current moment. It then passes the copy to updateTimer and refreshes notifications. Two factory
 * methods build the pause and play broadcasts.
 */
package com.quavonex.androidtimer.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.quavonex.androidtimer.TimeManager;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;

import java.util.List;

public class PausePlayTimerReceiver extends BroadcastReceiver {

  private static final boolean DEBUG=false;

  private static final String EXTRA_TIMER_ID="EXTRA_TIMER_ID";
  public static final String ACTION_PAUSE_TIMER ="com.quavonex.androidtimer.PAUSE_TIMER";
  public static final String ACTION_PLAY_TIMER ="com.quavonex.androidtimer.PLAY_TIMER";

  /**
   * Does the pause or play as soon as it connects, then unbinds, so each bind serves one
   * broadcast.
   */
  private ServiceConnection mServiceConnection=new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      logDebug("onServiceDisconnected");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      logDebug("onServiceConnected");
      TimerService.MyBinder binder=(TimerService.MyBinder) service;
      TimerService serviceInstance=binder.getService();
      doPausePlayTimer(serviceInstance);
      context.getApplicationContext().unbindService(mServiceConnection);
    }
  };

  /**
   * Kept in a field because the connection callback runs after onReceive has returned and still
   * needs it.
   */
  private String action;

  private Context context;
  private int timerId;

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without the extra yields -1.
    timerId=intent.getIntExtra(EXTRA_TIMER_ID, -1);
    action=intent.getAction();
    this.context=context;

    // Started first, as the discard and times-up receivers do, so the service outlives the bind
    // and unbind below.
    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), TimerService.class));
    // Returns a binder only if the service is already bound; null falls through to bindService.
    TimerService.MyBinder timerServiceBinder=peekService(context, new Intent(context, TimerService.class));
    if (timerServiceBinder!=null) {
      TimerService myService=timerServiceBinder.getService();
      doPausePlayTimer(myService);
    }
    else {
      try {
        context.getApplicationContext().bindService(new Intent(context.getApplicationContext(), TimerService.class),
          mServiceConnection, Context.BIND_AUTO_CREATE);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Acts on the first timer whose id matches and ignores the rest.
   */
  private void doPausePlayTimer(TimerService serviceInstance) {
    List<Timer> timers=serviceInstance.getTimers();
    for (Timer t:timers) {
      // work on a copy of the timer, then hand the copy to the service
      Timer t1=new Timer(t);

      if (timerId!=t1.getID()) continue;

      // The elapsed time is read before the flags change, so it reflects the timer as it ran up to
      // this moment.
      TimeManager tmp = new TimeManager(t1);
      TimeManager.TimeInfo tInfo = tmp.update();

      logDebug("before"+ t1.isPaused());
      Log.d("paused", "before"+ t1.isPaused());
      // Both branches store the elapsed time measured now with the current clock, so later
      // progress is counted from this new anchor rather than from the original start.
      if (ACTION_PAUSE_TIMER.equals(action)) {
        t1.setPaused(true);
        t1.setRunning(false);
        t1.setInstanceCreatedTime(System.currentTimeMillis());
        t1.setElapsedTimeWhenInstanceCreated(tInfo.getElapsedTime());
      }
      else {
        t1.setPaused(false);
        t1.setRunning(true);
        t1.setInstanceCreatedTime(System.currentTimeMillis());
        t1.setElapsedTimeWhenInstanceCreated(tInfo.getElapsedTime());
      }
      logDebug(t1.getID()+"A"+ t1.isPaused());
      serviceInstance.updateTimer(t1);
      logDebug(t1.getID()+"BROCCA"+ t1.isPaused());
      // Called after updateTimer so the notification shows the new paused or running state.
      serviceInstance.showNotificationsAsync();
      break;
    }
  }

  @Override
  public TimerService.MyBinder peekService(Context myContext, Intent service) {
    return (TimerService.MyBinder) super.peekService(myContext, service);
  }

  private void logDebug(String debugString) {
    if (DEBUG)
      Log.d(PausePlayTimerReceiver.class.getSimpleName(), debugString);
  }

  /**
   * Play and pause intents differ in action, so they stay separate pending intents even with the
   * same request code.
   */
  public static PendingIntent createPendingIntentForTimerPlay(Context ctx, int requestCode, int timerId) {
    Intent toInject=new Intent(ACTION_PLAY_TIMER);
    toInject.setPackage(ctx.getPackageName());
    toInject.putExtra(EXTRA_TIMER_ID, timerId);
    return PendingIntent.getBroadcast(ctx, requestCode, toInject, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static PendingIntent createPendingIntentForTimerPause(Context ctx, int requestCode, int timerId) {
    Intent toInject=new Intent(ACTION_PAUSE_TIMER);
    toInject.setPackage(ctx.getPackageName());
    toInject.putExtra(EXTRA_TIMER_ID, timerId);
    return PendingIntent.getBroadcast(ctx, requestCode, toInject, PendingIntent.FLAG_UPDATE_CURRENT);
  }

}
