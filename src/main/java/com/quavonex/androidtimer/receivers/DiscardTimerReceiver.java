/*
 * Removes the timer whose id arrives in a discard broadcast. onReceive stores the id and context
 * in fields and starts TimerService. If a binder is already available it removes the timer at
 * once. Otherwise it binds, and the connection callback does the removal with the same stored
 * fields and then unbinds. createPendingIntentForTimerDiscard builds the broadcast that triggers
 * this.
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

public class DiscardTimerReceiver extends BroadcastReceiver {

  private static final boolean DEBUG=false;

  /**
   * The same key string is used by the other timer receivers for the id extra.
   */
  private static final String EXTRA_TIMER_ID="EXTRA_TIMER_ID";
  public static final String ACTION_DISCARD_TIMER ="com.quavonex.androidtimer.DISCARD_TIMER";

  /**
   * One-shot connection: it does the removal as soon as it connects, then unbinds itself.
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
      doRemoveTimer(serviceInstance);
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

    // Starting the service first keeps it alive after the unbind in the connection callback.
    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), TimerService.class));

    // peekService only returns a binder when the service is already bound. It neither starts nor
    // binds the service, so null sends control to bindService.
    TimerService.MyBinder timerServiceBinder=peekService(context, new Intent(context, TimerService.class));
    if (timerServiceBinder!=null) {
      TimerService myService=timerServiceBinder.getService();
      doRemoveTimer(myService);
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
   * Stops at the first timer with the stored id. If no timer matches, nothing is removed.
   */
  private void doRemoveTimer(TimerService serviceInstance) {
    List<Timer> timers=serviceInstance.getTimers();
    for (Timer t:timers) {
      if (timerId==t.getID()) {
        serviceInstance.removeTimer(t);
        break;
      }
    }
  }

  @Override
  public TimerService.MyBinder peekService(Context myContext, Intent service) {
    return (TimerService.MyBinder) super.peekService(myContext, service);
  }

  /**
   * With FLAG_UPDATE_CURRENT, a pending intent with the same request code and action is reused and
   * only its id extra is replaced, so callers need distinct request codes to keep one per timer.
   */
  public static PendingIntent createPendingIntentForTimerDiscard(Context ctx, int requestCode, int timerId) {
    Intent toInject=new Intent(ACTION_DISCARD_TIMER);
    toInject.setPackage(ctx.getPackageName());
    toInject.putExtra(EXTRA_TIMER_ID, timerId);
    return PendingIntent.getBroadcast(ctx, requestCode, toInject, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void logDebug(String debugString) {
    if (DEBUG)
      Log.d(DiscardTimerReceiver.class.getSimpleName(), debugString);
  }

}
