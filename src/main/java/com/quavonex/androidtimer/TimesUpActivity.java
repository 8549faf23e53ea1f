/*
 * Shows the full-screen alarm for one expired timer, which is passed in as JSON and displayed by a
 * TimesUpFragment. The activity starts and binds TimerService, then observes it and returns to the
 * main screen when the timer disappears from the service or has time left again. Snoozing stops
 * the service's ringtone. It can be triggered from the fragment, the camera or volume keys, or, if
 * the preferences allow, the proximity sensor or tipping the device; each sensor path unregisters
 * itself before snoozing. Fragment edits, restarts and dismissals are forwarded to the service.
 */
package com.quavonex.androidtimer;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.andreabaccega.toastutorials.ToastBuilder;
import com.andreabaccega.toastutorials.ToastView;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.TimesUpFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TimesUpActivity extends FragmentActivity implements TimesUpFragment.EventListener {

	private static final String FRAGMENT = "FRAGMENT";
	private static final String EXTRA_TIMER = "TIMER";
	
	private Timer mTimer;
	private TimesUpFragment mFragment;
	private PreferencesManager mPm;
	private MyProximitySensorEventListener proximitySensorEventListener; 
	private SensorEventListener rotationVectorSensorEventListener;

	TimerService serviceInstance = null;
	/**
	 * Registered in onServiceConnected and removed in onDestroy, this compares the service's copy
	 * of the shown timer with the local one after each change.
	 */
	private Observer mObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			Log.d("TimesUpActivity", "mObserver" + serviceInstance);
			if (serviceInstance != null) {
				
				List<Timer> timers = serviceInstance.getTimers();
				boolean found = false;
				for (Timer t : timers) {
					if (t.getID() == TimesUpActivity.this.mTimer.getID()) {
						// Only a timer with this ID that no longer equals the local one is copied
						// and pushed into the fragment, so notifications without changes leave the
						// view alone.
						if (!TimesUpActivity.this.mTimer.equals(t)) {
							TimesUpActivity.this.mTimer = new Timer(t);
							TimesUpActivity.this.mFragment.setTimer(TimesUpActivity.this.mTimer);
						}
						found = true;
						break;
					}
				}
				// The timer was removed elsewhere, so this screen has nothing left to show.
				if (!found) {
					startActivity(MainActivity.getRestartIntent(TimesUpActivity.this));
					finish();
					return;
				}
				TimeManager tm = new TimeManager(mTimer); 
				TimeManager.TimeInfo tInfo = tm.update();
				
				// Remaining time is in milliseconds, so any value above 5 means the refreshed
				// timer is counting down rather than expired.
				if (tInfo.getRemainingTime() > 5) {
					// Time was changed. Bring back to the other view
					startActivity(MainActivity.getRestartIntent(TimesUpActivity.this));
					finish();
				} 
			}
		}
	};
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_timesup);
		View view = findViewById(R.id.fragment_container);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			view.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}
		
		Window win = getWindow();
		// Lets the alarm appear over the lock screen and switch the display on without the user
		// unlocking.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		
		win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		mTimer = Timer.fromJSON(getIntent().getStringExtra(EXTRA_TIMER));
		mFragment = TimesUpFragment.newInstance(mTimer);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment, FRAGMENT).commit();
		// Starting the service before binding keeps it alive after unbindService in onDestroy.
		startService(new Intent(this, TimerService.class));
		bindService(new Intent(this, TimerService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		mPm = new PreferencesManager(this);
		
		if (mPm.isSnoozeByProximityEnabled()) {
			registerProximitySensor();
		}
		if (mPm.isSnoozeByOrientationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			registerRotationVectorSensor();
		}
		
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void registerRotationVectorSensor() {
		final SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor rotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationVectorSensor != null) {
			final MyRotationVectorSensorEventListener myRotationVectorSensorEventListener = new MyRotationVectorSensorEventListener();
			// The handler is created in onCreate on the main thread, so snoozeTimer runs there.
			// Unregistering first stops further gesture messages from this listener.
			Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					mSensorManager.unregisterListener(myRotationVectorSensorEventListener);
					snoozeTimer();
				};
			};
			myRotationVectorSensorEventListener.setGestureHandler(mHandler);
			mSensorManager.registerListener(myRotationVectorSensorEventListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
			rotationVectorSensorEventListener = myRotationVectorSensorEventListener;

		}
	}
	
	private void registerProximitySensor() {
		final SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximitySensor != null) {
			proximitySensorEventListener = new MyProximitySensorEventListener();
			Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					mSensorManager.unregisterListener(proximitySensorEventListener);
					snoozeTimer();
					// Points a toast at the top centre of the display to tell the user that the
					// proximity sensor snoozed the alarm.
					Point displaySize = ToastBuilder.getDisplaySize(getWindowManager().getDefaultDisplay());
					ToastBuilder.xYpointerToast(TimesUpActivity.this, ToastView.ArrowPosition.TOP, displaySize.x/2, 0, getString(R.string.snoozing_using_proximity_sensor)).show();
				};
			};
			proximitySensorEventListener.setGestureHandler(mHandler);
			mSensorManager.registerListener(proximitySensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
			
		}
	}
	
	
	private static class MyProximitySensorEventListener implements SensorEventListener {
		private Handler mGestureHandler;
		/**
		 * onSensorChanged ignores the first four events, then sends the snooze message on the
		 * fifth and on each later event until the handler unregisters the listener.
		 */
		private int counter = 0; 
		public void setGestureHandler(Handler h) {
			mGestureHandler = h;
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (counter == 4) {
				mGestureHandler.sendEmptyMessage(1);
			}
			else {
				counter++;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static class MyRotationVectorSensorEventListener implements SensorEventListener {

		private Handler mGestureHandler;
		private float lastVal = 0;

		public void setGestureHandler(Handler h) {
			mGestureHandler = h;
		}

		private boolean pitchAtLeastOncePositive = false;
		private float[] mRotationMatrix = new float[9];
		private float[] orientationVals = new float[3];

		public MyRotationVectorSensorEventListener() {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
				SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);
				SensorManager.getOrientation(mRotationMatrix, orientationVals);

				orientationVals[0] = (float) Math.toDegrees(orientationVals[0]);
				orientationVals[1] = (float) Math.toDegrees(orientationVals[1]);
				orientationVals[2] = (float) Math.toDegrees(orientationVals[2]);

				// pitch
				
				if (orientationVals[1] > 0) {
					pitchAtLeastOncePositive = true;
					
					// Pitch is positive again: cancel any pending snooze message
					mGestureHandler.removeMessages(1);
				}
				else if (pitchAtLeastOncePositive) {
					// Each non-positive pitch reading, once the pitch has been positive, queues a
					// message 500 ms out. Only a positive reading within that window cancels them,
					// so the snooze fires after the pitch stays at or below zero for half a
					// second.
					mGestureHandler.sendEmptyMessageDelayed(1, 500);
				}
			}
		}
	}

	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// Observation starts only after the service reference is stored, and the observer
			// reads that reference.
			serviceInstance = ((TimerService.MyBinder) binder).getService();
			serviceInstance.addObserver(mObserver);
			
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceInstance = null;
		}
	};

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("TimesUpActivity", "onDestroy");
		// Removing the observer before unbinding stops the service from calling back into this
		// finished activity.
		if (mConnection != null) {
			if (serviceInstance != null) {
				serviceInstance.delObserver(mObserver);
			}
			unbindService(mConnection);
		}
		// Either listener field stays null when its preference is off or its sensor is absent. Any
		// exception from unregistering is swallowed so that teardown completes.
		try {
			SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.unregisterListener(proximitySensorEventListener);
			mSensorManager.unregisterListener(rotationVectorSensorEventListener);
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		boolean actionUp = action == KeyEvent.ACTION_UP;
		boolean toRet = true;
		switch (event.getKeyCode()) {

		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS: {
			// Only the key release snoozes and returns true, and only when the service is bound
			// and that key's snooze preference is on. Every other case, including the key press,
			// returns false without passing the event to super.
			if (actionUp && serviceInstance != null && mTimer != null && mPm.isSnoozeByCameraEnabled()) {
				snoozeTimer();
			}
			else {
				toRet = false;
			}
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:			
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		{
			if (actionUp && serviceInstance != null && mTimer != null && mPm.isSnoozeByVolumeBtnsEnabled()) {
				snoozeTimer();
			}
			else {
				toRet = false;
			}
			break;	
		}
		default:
			toRet = super.dispatchKeyEvent(event);
		}
		return toRet;
	}
	
	/**
	 * Back is swallowed, so the back key cannot leave the alarm screen.
	 */
	public void onBackPressed() {
		// Do nothing
	}
	
	public void timerUpdated() {
		if (serviceInstance != null) {
			mTimer = mFragment.getTimer();
			serviceInstance.updateTimer(mTimer);			
			TimeManager tm = new TimeManager(mTimer); 
			TimeManager.TimeInfo timeInfo = tm.update();
			// Positive remaining seconds mean the edit added time, so the ringtone stops and the
			// main screen takes over; otherwise the alarm keeps sounding.
			if (timeInfo.getRemainingSeconds() > 0) {
				serviceInstance.shutDownRingtone(mTimer);
				startActivity(MainActivity.getRestartIntent(this));
				finish();
			}
		}
	}
	
	@Override
	public void dismissTimer() {
		if (serviceInstance != null) {
			mTimer = mFragment.getTimer();
			serviceInstance.removeTimer(mTimer);
		}
	}
	
	@Override
	public void restartTimer() {
		if (serviceInstance != null) {
			mTimer = mFragment.getTimer();
			mTimer.resetTimer();
			serviceInstance.updateTimer(mTimer);
			serviceInstance.shutDownRingtone(mTimer);
		}
	}
	
	@Override
	public void snoozeTimer() {
		if (serviceInstance != null) {
			serviceInstance.shutDownRingtone(mTimer);
		}
		// Clearing keep-screen-on lets the display time out normally after a snooze, while the
		// lock-screen and turn-on flags stay set.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static Intent getIntentForTimesUp(Context ctx, Timer t) {
		Intent toRet = new Intent(ctx, TimesUpActivity.class);
		toRet.putExtra(EXTRA_TIMER, t.toJSON());
		// The timer travels as JSON under EXTRA_TIMER and is parsed back in onCreate. NEW_TASK
		// lets a non-activity context, such as a service, start this screen. NO_USER_ACTION keeps
		// the launch from counting as a user-initiated leave for the activity underneath.
		toRet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		return toRet;
	}

}
