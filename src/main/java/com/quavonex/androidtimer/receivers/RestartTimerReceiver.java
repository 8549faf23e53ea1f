/*
 * Restarts a timer from a broadcast carrying its id. onReceive stores the id and context, starts
 * TimerService, then works through an already available binder or binds and works in the
 * connection callback. The work copies the matching timer and resets its clock to now. It marks
 * the copy running and unpaused, stops any ringtone the timer is playing, stores the copy with
 * updateTimer and refreshes notifications.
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

import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;

import java.util.List;

public class RestartTimerReceiver extends BroadcastReceiver {

  private static final boolean DEBUG=false;

  private static final String EXTRA_TIMER_ID="EXTRA_TIMER_ID";
  public static final String ACTION_RESTART_TIMER ="com.quavonex.androidtimer.RESTART_TIMER";

  /**
   * Runs the restart once connected, then unbinds.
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
      doRestartTimer(serviceInstance);
      context.getApplicationContext().unbindService(mServiceConnection);
    }
  };

  private Context context;
  private int timerId;

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without the extra yields -1.
    timerId=intent.getIntExtra(EXTRA_TIMER_ID, -1);
    this.context=context;

    // Started first so the service outlives the bind and unbind below. If it was not running, the
    // restart happens in onServiceConnected and the service is unbound afterwards.
    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), TimerService.class));
    TimerService.MyBinder timerServiceBinder=peekService(context, new Intent(context, TimerService.class));
    if (timerServiceBinder!=null) {
      TimerService myService=timerServiceBinder.getService();
      doRestartTimer(myService);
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
   * Handles the first timer with the stored id; no match means no change.
   */
  private void doRestartTimer(TimerService service) {
    List<Timer> timers=service.getTimers();
    for (Timer t:timers) {
      if (timerId!=t.getID()) continue;
      Timer t1=new Timer(t);
      // resetTimer clears elapsed time and added seconds but not the flags, so the two setters
      // after it are needed to make the timer run again.
      t1.resetTimer();
      t1.setPaused(false);
      t1.setRunning(true);
      
      // stop the ringtone of this timer before restarting it
      service.shutDownRingtone(t1);
      // Called after the ringtone is stopped so the stored timer is the fresh copy, then
      // notifications are redrawn from it.
      service.updateTimer(t1);
      service.showNotificationsAsync();
      break;
    }
  }

  @Override
  public TimerService.MyBinder peekService(Context myContext, Intent service) {
    return (TimerService.MyBinder) super.peekService(myContext, service);
  }

  private void logDebug(String debugString) {
    if (DEBUG)
      Log.d(RestartTimerReceiver.class.getSimpleName(), debugString);
  }

  /**
   * Extras are replaced under FLAG_UPDATE_CURRENT, so the request code decides whether timers
   * share one pending intent.
   */
  public static PendingIntent createPendingIntent(Context ctx, int requestCode, int timerId) {
    Intent toInject=new Intent(ACTION_RESTART_TIMER);
    toInject.setPackage(ctx.getPackageName());
    toInject.putExtra(EXTRA_TIMER_ID, timerId);
    return PendingIntent.getBroadcast(ctx, requestCode, toInject, PendingIntent.FLAG_UPDATE_CURRENT);
  }

}
