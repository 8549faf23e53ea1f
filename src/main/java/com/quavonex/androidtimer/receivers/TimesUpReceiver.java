/*
 * Handles the alarm broadcast for a finished timer. onReceive stores the id and context, starts
 * TimerService, and checks timers either through an already available binder or after binding; the
 * connection callback unbinds afterwards. For a matching running timer it opens the times-up
 * screen and stops any ringtone already playing for that timer. It then plays the timer's resolved
 * ringtone at the preferred volume and registers the stop handle with the service by timer id. If
 * vibration is enabled in preferences it starts repeating vibration, then refreshes notifications.
 * getPendingIntentForTimeIsUp builds the broadcast that starts this.
 */
package com.quavonex.androidtimer.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.quavonex.androidtimer.PreferencesManager;
import com.quavonex.androidtimer.RingtoneHelper;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.androidtimer.TimesUpActivity;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;

import java.util.List;

public class TimesUpReceiver extends BroadcastReceiver {

  private static final boolean DEBUG=true;

  /**
   * Set as the action of the pending intent built below.
   */
  private static final String ACTION="com.quavonex.androidtimer.TIMES_UP";

  private static final String EXTRA_TIMER_ID="EXTRA_TIMER_ID";

  /**
   * Checks timers once connected, then unbinds.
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
      doCheckTimers(serviceInstance);
      context.getApplicationContext().unbindService(mServiceConnection);
    }
  };

  private Context context;
  private int timerId;

  @Override
  public void onReceive(Context context, Intent intent) {
    logDebug("onReceive");
    timerId=intent.getIntExtra(EXTRA_TIMER_ID, -1);
    this.context=context;

    logDebug("timerID" + timerId);

    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), TimerService.class));

    // The base peekService returns a plain IBinder, so the cast is needed here.
    TimerService.MyBinder timerServiceBinder=(TimerService.MyBinder) peekService(context.getApplicationContext(),
      new Intent(context.getApplicationContext(), TimerService.class));
    if (timerServiceBinder!=null) {
      TimerService myService=timerServiceBinder.getService();
      doCheckTimers(myService);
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
   * Paused or stopped timers are skipped, so an alarm arriving for a timer that is no longer
   * running does nothing. The loop does not break, so every running timer with the id is handled.
   */
  private void doCheckTimers(TimerService serviceInstance) {
    List<Timer> timers=serviceInstance.getTimers();
    TimeManager tmp = new TimeManager();
    TimeManager.TimeInfo tInfo=new TimeManager.TimeInfo();
    for (Timer t:timers) {
      if (timerId!=t.getID() || !t.isRunning()) continue;

      context.startActivity(TimesUpActivity.getIntentForTimesUp(context, t));
      tmp.updateFromTimer(t);
      tmp.update(tInfo);

      logDebug("shuttingDownRingtone");
      // Stopping the earlier ringtone before playing a new one keeps two sounds of the same timer
      // from overlapping.
      serviceInstance.shutDownRingtone(t);

      RingtoneHelper.IEndRingtoneInterface endRingtoneInterface=RingtoneHelper
        .playRingtone(context, t.getRingtoneUri(context), new PreferencesManager(context).getAlertVolume());
      // Keyed by timer id so the service can stop this sound later, as the restart receiver does
      // through shutDownRingtone.
      serviceInstance.putRingtone(t.getID(), endRingtoneInterface);

      if (new PreferencesManager(context).isVibrationEnabled()) {
        // The '0' here means to repeat indefinitely
        // '0' is actually the index at which the pattern keeps repeating from (the start)
        Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Values alternate wait and vibrate in milliseconds: wait 600, vibrate 500, wait 600,
        // vibrate 500, then start over.
        long[] patternVibration={600, 500, 600, 500};
        v.vibrate(patternVibration, 0);
      }

      serviceInstance.showNotificationsAsync();

    }
  }

  /**
   * The timer id serves as request code, so each timer gets its own pending intent. FLAG_ONE_SHOT
   * lets it be sent only once.
   */
  public static PendingIntent getPendingIntentForTimeIsUp(Context ctx, Timer t) {
    Intent toFire = new Intent(ctx.getApplicationContext(), TimesUpReceiver.class);
    toFire.putExtra(EXTRA_TIMER_ID, t.getID());
    // restrict delivery to this package
    toFire.setPackage(ctx.getPackageName());
    toFire.setAction(ACTION);

    //FLAG_UPDATE_CURRENT         This flag indicates that if the described PendingIntent already exists,
    //                            then keep it but replace its extra data with what is in this new Intent.
    PendingIntent p = PendingIntent.getBroadcast(ctx.getApplicationContext(), t.getID(), toFire, PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_UPDATE_CURRENT);
    return p;
  }

  private void logDebug(String debugString) {
    if (DEBUG)
    Log.d(TimesUpReceiver.class.getSimpleName(), debugString);
  }

}
