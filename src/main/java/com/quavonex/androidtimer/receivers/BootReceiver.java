/*
 * Starts TimerService through the application context whenever a broadcast reaches this receiver,
 * so the service runs without any screen being opened first.
 */
package com.quavonex.androidtimer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavonex.androidtimer.services.TimerService;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("BootReceiver", "asd");

    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), TimerService.class));

    Log.d("BootReceiver", "asd");
  }

}
