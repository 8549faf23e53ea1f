/*
 * Keeps the list of countdown timers for the app, saves them as JSON files, schedules an
 * AlarmManager wake-up for each timer's end and posts one ongoing notification per timer, redrawn
 * on a repeating schedule with a progress ring. Clients bind through MyBinder and call addTimer,
 * updateTimer and removeTimer; each change reschedules or cancels the alarm, saves all timers on a
 * background thread and notifies registered observers. The list is null until init runs, which
 * onStart and onBind both trigger, and is set back to null in onDestroy, which the save and
 * refresh paths check for. Ringtones are registered per timer ID through putRingtone and stopped
 * by shutDownRingtone, which also records and restores the alarm stream volume.
 */
package com.quavonex.androidtimer.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.quavonex.androidtimer.MainActivity;
import com.quavonex.androidtimer.PreferencesManager;
import com.quavonex.androidtimer.R;
import com.quavonex.androidtimer.RingtoneHelper;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.receivers.DiscardTimerReceiver;
import com.quavonex.androidtimer.receivers.PausePlayTimerReceiver;
import com.quavonex.androidtimer.receivers.RestartTimerReceiver;
import com.quavonex.androidtimer.receivers.TimesUpReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TimerService extends Service implements Runnable {

    public static final String EXTRA_TIMER_GOING_TO_END = "EXTRA_TIMER_GOING_TO_END";
    /**
     * Maps a timer ID to the ringtone currently ringing for it; every read and write synchronizes
     * on the map itself.
     */
    private SparseArray<RingtoneHelper.IEndRingtoneInterface> playingRingtones = new SparseArray<RingtoneHelper.IEndRingtoneInterface>();

    private MyObservable myModelObservable = new MyObservable();


    /**
     * Observable only notifies while its changed flag is set, and setChanged is protected there,
     * so this subclass republishes it as public for the enclosing service; notifyObservers clears
     * the flag again after delivering.
     */
    private class MyObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void notifyObservers() {
            Log.d("Observable","notifyObserver");
            super.notifyObservers();
        }
    }

    /**
     * Local-only binder: a bound client in the same process gets the service object itself and
     * calls its public methods directly.
     */
    public class MyBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }

    private final IBinder mBinder = new MyBinder();

    /**
     * Shared timer list and the lock object for all list access; null before init and after
     * onDestroy.
     */
    private ArrayList<Timer> mTimers = null;
    /**
     * Paints and colors for the notification icon, built on the first draw and reused afterwards.
     */
    private NotificationSettingsContainer mNotificationSettingsContainer = null;

    /**
     * init returns at once when the list already exists, so repeated start requests do not reload
     * the files.
     */
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("TimerService", "onStart");
        init();
    }

    private PendingIntent getPendingIntentForTimeIsUp(Timer t) {
        return TimesUpReceiver.getPendingIntentForTimeIsUp(this,t);
    }

    /**
     * Schedules the end alarm at now plus the remaining time in elapsed-realtime terms, so a
     * remaining time of 90000 ms fires 90 s from now regardless of wall-clock changes;
     * AlarmManager replaces an earlier alarm with a matching PendingIntent, so rescheduling a
     * timer moves its alarm rather than adding one.
     */
    private void setEndingHandlerForTimer(Timer t) {

        TimeManager.TimeInfo tInfo = new TimeManager(t).update();

        if (t != null) {
            AlarmManager mngr = (AlarmManager)this.getSystemService(ALARM_SERVICE);
            mngr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    (SystemClock.elapsedRealtime() + tInfo.getRemainingTime())
                    , getPendingIntentForTimeIsUp(t));
        }


    }

    /**
     * Loads saved timers once: it reads the ID list from timerIDs.json, then each timer_<id>.json
     * in that order, and sets an alarm for each loaded timer. A missing ID file leaves the list
     * empty; a missing timer file skips that ID.
     */
    private void init() {
        Log.d("TimerService", "init");
        if (mTimers == null) {

            try {
                mTimers = new ArrayList<Timer>();


                // Files live in the "files" folder under the app's data directory, the same place
                // run writes them.
                String dataDir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;

                File filesDirectory = new File(dataDir, "files");
                String timerIDsStr = readFile(new File(filesDirectory, "timerIDs.json"));

                synchronized (mTimers) {

                    if (timerIDsStr != null) {
                        Gson gson = new Gson();
                        int[] timerIDs = gson.fromJson(timerIDsStr, int[].class);

                        for (int i = 0; i < timerIDs.length; i++) {
                            String tmpTimerStr = readFile(new File(filesDirectory, String.format("timer_%d.json", timerIDs[i])));
                            if (tmpTimerStr != null) {
                                Timer tmpTimer = gson.fromJson(tmpTimerStr, Timer.class);
                                mTimers.add(tmpTimer);
                                setEndingHandlerForTimer(tmpTimer);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("TimerService", "endInit");
            // Besides posting notifications, this queues the first refresh message, which then
            // keeps re-queuing itself.
            showNotifications();

            // Binds to itself so that the service keeps running
            bindService(new Intent(this, TimerService.class), new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d("FakeConnection","disconnected");
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d("FakeConnection","onServiceConnected");
                }
            }, BIND_DEBUG_UNBIND | BIND_ABOVE_CLIENT);
        }
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it with the platform default charset;
     * returns null when the file cannot be opened or a read fails, which callers treat as "nothing
     * saved".
     */
    public static String readFile(File fileToRead) {
        try

        {
            FileInputStream fis = new FileInputStream(fileToRead);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead;
            try {
                while ((nRead = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, nRead);
                }
                bos.close();

                return new String(bos.toByteArray());

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        catch(
        FileNotFoundException e
        )

        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lazily loads the timers when a client binds before any start request, so the list methods
     * never see a null list while bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (mTimers == null) {
            init();
        }

        return mBinder;
    }

    /**
     * Returning false tells the system not to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("TimerService", "onUnbind");
        return false;
    }

    /**
     * Hands out the live list rather than a copy, so callers see and affect the service's state
     * directly; the lock is held only while the reference is read.
     */
    public List<Timer> getTimers() {
        synchronized (mTimers) {
            return mTimers;
        }
    }

    /**
     * New IDs are the last timer's ID plus one, or 0 for an empty list; with IDs 0 and 3 present
     * the new timer gets 4. The list stores a copy, while the caller's object keeps the assigned
     * ID, which is also returned.
     */
    public int addTimer(Timer t) {
        int id;
        synchronized (mTimers) {
            if (mTimers.size() == 0)
            {
                t.setID(0);
                mTimers.add(new Timer(t));
                setEndingHandlerForTimer(t);
                persist();
                id = t.getID();
            } else {
                t.setID(mTimers.get(mTimers.size() - 1).getID() + 1);
                mTimers.add(new Timer(t));
                setEndingHandlerForTimer(t);
                persist();
                id = t.getID();
            }

            return id;
        }
    }

    /**
     * Replaces the stored timer with the same ID by a copy of the given one. A paused timer has
     * its ringtone silenced and a running one has its alarm rescheduled, even when nothing
     * changed; saving and observer notification happen only when the stored copy differed.
     */
    public void updateTimer(Timer t) {
        Log.d(TimerService.class.getSimpleName(), "updateTimer");

        boolean doneSomething = false;
        synchronized (mTimers) {
            for (int i = 0; i < mTimers.size(); i++) {
                Timer tmp = mTimers.get(i);
                if (tmp.getID() == t.getID()) {
                    Log.d("updateTimer", "t" + t.isPaused());
                    Log.d("updateTimer", "orig" + tmp.isPaused());
                    // Relies on Timer.equals to detect a real change; an equal update leaves the
                    // list and files untouched.
                    if (!tmp.equals(t)) {
                        doneSomething = true;
                        mTimers.set(i, new Timer(t));
                    }
                    break;
                }
            }
        }

        Log.d(TimerService.class.getSimpleName(), "updateTimer updated");

        if (t.isPaused()) {
            shutDownRingtone(t);
        } else if (t.isRunning()) {
            setEndingHandlerForTimer(t);
        }

        if (doneSomething) {
            persist();
        } else {
            Log.d("FakeUpdate", "skipped");
        }
    }


    /**
     * The save itself is this service's run method on a fresh thread; overlapping saves are
     * serialized by the lock on the list.
     */
    private void persistAsync() {
        new Thread(this).start();
    }

    /**
     * Observers are notified on the calling thread right after the save thread starts, so the
     * files may not yet be written when they run.
     */
    private void persist() {
        persistAsync();
        myModelObservable.setChanged();
        myModelObservable.notifyObservers();
    }

    /**
     * Stops the ringtone first, then removes the timer and its notification, cancels its alarm and
     * saves. The saved ID list no longer contains it, so init will not load its leftover timer
     * file.
     */
    public void removeTimer(Timer timer) {
        shutDownRingtone(timer);

        synchronized (mTimers) {

            for (Timer t : mTimers) {
                if (t.getID() == timer.getID()) {
                    // Breaking right after the removal keeps the for-each from advancing over the
                    // changed list, which would throw ConcurrentModificationException.
                    mTimers.remove(t);
                    removeNotification(t.getID());

                    break;
                }
            }
        }

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        am.cancel(getPendingIntentForTimeIsUp(timer));

        persist();
    }

    /**
     * Drawing settings for the notification icon; sizes are derived from the width of the bitmap
     * passed on the first draw.
     */
    private class NotificationSettingsContainer {
        private Paint mArcPaint,mMarkerPaint,mLiteCirclePaint;
        private int arcColor;
        private int liteCircleColor;
        private int liteCircleColorOverdue;
        private int markerColor;
        private RectF rectf;
        private int markerStep;
    }

    /**
     * Draws the ring for one timer into outBitmap: a full light circle, the remaining part as an
     * arc from the top, and tick markers along that remaining part. A progress above 1 means
     * overdue and draws only the circle in the overdue color.
     */
    private void drawBigNotificationBitmap(Bitmap outBitmap, float progressPercentage) {

        if (mNotificationSettingsContainer == null) {
            mNotificationSettingsContainer = new NotificationSettingsContainer();

            TypedArray attributes = obtainStyledAttributes(R.style.AppTheme, R.styleable.LinesCircularProgressBar);

            mNotificationSettingsContainer.arcColor = attributes.getColor(R.styleable.LinesCircularProgressBar_lcpArcColor, Color.YELLOW);
            mNotificationSettingsContainer.liteCircleColor = attributes.getColor(R.styleable.LinesCircularProgressBar_lcpLiteCircleColor, Color.YELLOW);
            mNotificationSettingsContainer.liteCircleColorOverdue = attributes.getColor(R.styleable.LinesCircularProgressBar_lcpLiteCircleOverdueColor, Color.YELLOW);
            mNotificationSettingsContainer.markerColor = attributes.getColor(R.styleable.LinesCircularProgressBar_lcpMarkerColor, Color.YELLOW);
            // Doubling the configured step gives the marker spacing in degrees: the default 10
            // becomes a marker every 20 degrees.
            mNotificationSettingsContainer.markerStep = attributes.getInt(R.styleable.LinesCircularProgressBar_lcpMarkerStep, 10) * 2;
            attributes.recycle();

            mNotificationSettingsContainer.mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mNotificationSettingsContainer.mArcPaint.setColor(mNotificationSettingsContainer.arcColor);
            mNotificationSettingsContainer.mArcPaint.setStyle(Paint.Style.STROKE);
            // Integer division: a 128 px bitmap gives a 6 px stroke; the marker stroke below is
            // max(2, 128/40) = 3 px.
            mNotificationSettingsContainer.mArcPaint.setStrokeWidth(outBitmap.getWidth() / 20);

            mNotificationSettingsContainer.mLiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mNotificationSettingsContainer.mLiteCirclePaint.setStyle(Paint.Style.STROKE);
            mNotificationSettingsContainer.mLiteCirclePaint.setStrokeWidth(outBitmap.getWidth() / 20);

            mNotificationSettingsContainer.mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mNotificationSettingsContainer.mMarkerPaint.setColor(mNotificationSettingsContainer.markerColor);
            mNotificationSettingsContainer.mMarkerPaint.setStyle(Paint.Style.STROKE);
            mNotificationSettingsContainer.mMarkerPaint.setStrokeWidth(Math.max(2, outBitmap.getWidth() / 40));

            // Insets the circle by twice the arc stroke on each side: for 128 px and a 6 px stroke
            // the bounds run from 12 to 116 in both axes, using the width for height too.
            mNotificationSettingsContainer.rectf = new RectF(0 + mNotificationSettingsContainer.mArcPaint.getStrokeWidth()  * 2, 0 + mNotificationSettingsContainer.mArcPaint.getStrokeWidth()  * 2, outBitmap.getWidth() - mNotificationSettingsContainer.mArcPaint.getStrokeWidth() * 2, outBitmap.getWidth() - mNotificationSettingsContainer.mArcPaint.getStrokeWidth() * 2);
        }

        Canvas tmp = new Canvas(outBitmap);


        if (progressPercentage <= 1.0) {

            mNotificationSettingsContainer.mLiteCirclePaint.setColor(mNotificationSettingsContainer.liteCircleColor);
            tmp.drawArc(mNotificationSettingsContainer.rectf, 0, 360, false, mNotificationSettingsContainer.mLiteCirclePaint);

            // Starts at -90 degrees, the top, and sweeps the remaining fraction: progress 0.25
            // gives a 270 degree arc.
            tmp.drawArc(mNotificationSettingsContainer.rectf, -90, 360 - (360 * progressPercentage), false, mNotificationSettingsContainer.mArcPaint);

        } else {

            mNotificationSettingsContainer.mLiteCirclePaint.setColor(mNotificationSettingsContainer.liteCircleColorOverdue);
            tmp.drawArc(mNotificationSettingsContainer.rectf, 0, 360, false, mNotificationSettingsContainer.mLiteCirclePaint);
        }

        int markerLength = (int)mNotificationSettingsContainer.mLiteCirclePaint.getStrokeWidth();
        int mRadius=outBitmap.getWidth()/2;

        tmp.translate(outBitmap.getWidth()/2, outBitmap.getHeight()/2);
        // Moves the origin to the center and sets the radius to half the width minus half the
        // stroke; for 128 px that is 64 - 3 = 61.
        mRadius-= (int)mNotificationSettingsContainer.mLiteCirclePaint.getStrokeWidth()/2;

        // Markers are drawn only along the remaining part of the arc
        for (int i = 0; i < 360; i+=
                mNotificationSettingsContainer.markerStep
                        ) {
            // Stops at the end of the remaining arc: at progress 0.25 the limit is 270, so markers
            // sit at 0, 20 ... 260 degrees; when overdue the limit is negative and none are drawn.
            if (i >= 360 - (360 * progressPercentage))
                break;
            tmp.save();
            tmp.rotate(i-90,0,0);
            // Rotating by i - 90 puts marker 0 at the top; each marker is a radial line of the
            // circle's stroke length, centered 1.5 arc strokes inside the radius, 61 - 9 = 52 px
            // in the example.
            tmp.drawLine(mRadius-mNotificationSettingsContainer.mArcPaint.getStrokeWidth()*1.5f - markerLength*0.5f, 0, (mRadius-mNotificationSettingsContainer.mArcPaint.getStrokeWidth()*1.5f) + markerLength*0.5f, 0, mNotificationSettingsContainer.mMarkerPaint);
            tmp.restore();
        }
    }

    /**
     * Runs the refresh off the calling thread; the repeat message it queues still goes to the
     * handler's own looper.
     */
    public void showNotificationsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showNotifications();
            }
        }).start();
    }

    /**
     * Drives the periodic refresh: each showNotifications call queues message 1 again, and
     * removing pending copies first keeps a single refresh chain even when other calls queued
     * extra ones.
     */
    private Handler mShowNotificationRepeater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeMessages(1);
            showNotifications();
        }
    };
    /**
     * Alarm stream volume recorded while nothing rings, set back when the last ringtone is
     * silenced.
     */
    private Integer defaultVolume = null;

    /**
     * Rebuilds every timer's notification, posting them from most to least remaining time, each
     * under the timer's ID so it replaces the previous one.
     */
    private void showNotifications() {
        Log.d("TimerService", "showNotifications");
        // The list as this refresh finds it. After onDestroy there is none, and no next refresh
        // is queued.
        ArrayList<Timer> timers = mTimers;
        if (timers == null) {
            return;
        }

        // The preference is in seconds; an interval of 30 queues the next refresh 30000 ms later.
        mShowNotificationRepeater.sendEmptyMessageDelayed(1, 1000 * (new PreferencesManager(this).getNotificationUpdateInterval()));


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        final TimeManager tmpTimeManager = new TimeManager();
        final TimeManager.TimeInfo tInfo = new TimeManager.TimeInfo();

        // 64 dp in pixels, 128 px at density 2.0; one bitmap is reused for all timers.
        int bigIconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64f,this.getResources().getDisplayMetrics());

        Bitmap bigIconTmp = Bitmap.createBitmap(bigIconSize,bigIconSize, Bitmap.Config.ARGB_8888);

        synchronized (timers) {
            Timer[] sortedTimers = timers.toArray(new Timer[0]);

            // Sorts by remaining seconds, descending: for 60 s against 300 s the comparator
            // returns 240, placing the 300 s timer first, and overdue timers with negative values
            // come last. The shared TimeManager and TimeInfo are safe to reuse here because
            // sorting runs on this one thread.
            Arrays.sort(sortedTimers, new Comparator<Timer>() {
                @Override
                public int compare(Timer lhs, Timer rhs) {
                    tmpTimeManager.updateFromTimer(lhs);
                    tmpTimeManager.update(tInfo);
                    int lRs = tInfo.getRemainingSeconds();
                    tmpTimeManager.updateFromTimer(rhs);
                    tmpTimeManager.update(tInfo);
                    int rRs = tInfo.getRemainingSeconds();
                    return rRs - lRs;
                }
            });

            for (Timer t : sortedTimers) {
                tmpTimeManager.updateFromTimer(t);
                tmpTimeManager.update(tInfo);
                drawBigNotificationBitmap(bigIconTmp,(float)tInfo.getProgressPercentage());

                // Every notification gets a dismiss action and opens the app on tap; request codes
                // use the timer ID, so each timer's intents stay distinct.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setTicker(String.format(getString(R.string.ticker_text_notification_template),t.getLabel()))
                        .setContentTitle(t.getLabel())
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bigIconTmp)
                        .addAction(R.drawable.btn_discard_notification,
                                getString(R.string.dismiss),
                                DiscardTimerReceiver.createPendingIntentForTimerDiscard(this, t.getID(), t.getID()))
                        .setContentIntent(MainActivity.createPendingIntentForNotification(this, t.getID(), t.getID()))
                        .setOngoing(true);

                        // The second action depends on state: play when paused, restart once the
                        // time is up, pause otherwise.
                        if (t.isPaused())
                            builder.addAction(R.drawable.btn_play_notification, getString(R.string.play), PausePlayTimerReceiver.createPendingIntentForTimerPlay(this, t.getID(), t.getID()));
                        else
                        if (tInfo.getProgressPercentage() >= 1) {
                            builder.addAction(R.drawable.btn_restart_notification, getString(R.string.restart), RestartTimerReceiver.createPendingIntent(this, t.getID(), t.getID()));
                        } else {
                            builder.addAction(R.drawable.btn_pause_notification, getString(R.string.pause), PausePlayTimerReceiver.createPendingIntentForTimerPause(this, t.getID(), t.getID()));
                        }

                                  // Remaining values are negative when overdue, so absolute values
                                  // are shown, and -75 minutes gives a minute part of 15; turning
                                  // off alert-once with max priority makes every refresh alert
                                  // again while overdue.
                                  if (tInfo.getProgressPercentage() >= 1) {
                                      builder.setContentText(getString(R.string.notification_overdue, Math.abs(tInfo.getRemainingHours()), Math.abs(tInfo.getRemainingMinutes()) % 60));
                                      builder.setOnlyAlertOnce(false);
                                      builder.setPriority(Notification.PRIORITY_MAX);
                                  }
                                  else {
                                      // Under one minute a fixed text replaces the hours and
                                      // minutes, which would both read zero.
                                      if (tInfo.getRemainingSeconds() < 60)
                                          builder.setContentText(getString(R.string.notification_remaining_lessminute));
                                else
                                          builder.setContentText(getString(R.string.notification_remaining, tInfo.getRemainingHours(), tInfo.getRemainingMinutes() % 60));
                                      builder.setPriority(Notification.PRIORITY_MIN);
                }



                Notification notification = builder.build();

                mNotificationManager.notify(t.getID(), notification);
                // Clears the shared bitmap so the next timer's ring is drawn on a transparent
                // background.
                bigIconTmp.eraseColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Cancels by the timer ID, the same ID used when posting.
     */
    private void removeNotification(int timerIdToDelete) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(timerIdToDelete);
    }

    /**
     * Writes each timer to timer_<id>.json, deleting an existing file first, then writes the IDs
     * in list order to timerIDs.json, which init reads back in the same order.
     */
    @Override
    public void run() {

        try {
            String dataDir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
            File filesDirectory = new File(dataDir, "files");
            filesDirectory.mkdirs();

            // The list as this save finds it, since onDestroy may clear the field meanwhile.
            ArrayList<Timer> timers = mTimers;
            if (timers == null) {
                return;
            }
            // Holding the list lock keeps timer changes and other save threads out while the files
            // are written.
            synchronized (timers) {
                for (Timer t : timers) {
                    File tmp = new File(filesDirectory, String.format("timer_%d.json", t.getID()));
                    if (tmp.exists()) {
                        tmp.delete();
                    }

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tmp);
                        fos.write(t.toJSON().getBytes());
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeAfterFailure(fos);
                    }
                }

                Gson gson = new Gson();
                int[] IDs = new int[timers.size()];
                for (int i = 0; i < timers.size(); i++) {
                    IDs[i] = timers.get(i).getID();
                }
                File tmp = new File(filesDirectory, "timerIDs.json");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tmp);
                    fos.write(gson.toJson(IDs).getBytes());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeAfterFailure(fos);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a stream whose write failed, so the file is not left open.
     */
    public static void closeAfterFailure(FileOutputStream fos) {
        // A null stream means the FileOutputStream constructor itself failed, so there is nothing
        // to close.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the refresh chain, removes all notifications and alarms and silences every ringtone
     * before dropping the list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TimerService", "onDestroy");

        mShowNotificationRepeater.removeMessages(1);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        List<Timer> timers = getTimers();
        for (Timer t : timers) {
            removeNotification(t.getID());
            am.cancel(getPendingIntentForTimeIsUp(t));

            shutDownRingtone(t);
        }

        synchronized (mTimers) {
            // Setting the field to null is what makes pending saves and refreshes return early,
            // and makes a later init reload from the files.
            mTimers = null;
        }

        // Starts the service again after it has been destroyed
        startService(new Intent(this,TimerService.class));
    }

    /**
     * Opening a timer in the app counts as acknowledging it, so its ringtone stops.
     */
    public void onUserOpenedTimer(Timer timer) {
        shutDownRingtone(timer);
    }

    /**
     * Stops the timer's ringtone when one is registered and playing; only then is its entry
     * removed. When that leaves no ringtones, it restores the ringtone's volume, cancels vibration
     * and sets the alarm stream back to the recorded level.
     */
    public void shutDownRingtone(Timer timer) {

        if (timer!=null) {



            synchronized (playingRingtones) {
                boolean removedSomething = false;
                RingtoneHelper.IEndRingtoneInterface playingRingtone = playingRingtones.get(timer.getID());
                if (playingRingtone != null && playingRingtone.isPlaying()) {
                    playingRingtone.stopPlaying();
                    playingRingtones.remove(timer.getID());
                    removedSomething = true;
                }

                // Requiring removedSomething keeps a call for a timer that never rang from
                // restoring the volume.
                if (playingRingtones.size() == 0 && removedSomething) {
                    Log.d("ASD", "Restore volume");
                    playingRingtone.restoreVolume(this);
                    Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.cancel();

                    if (defaultVolume != null) {
                        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                        am.setStreamVolume(AudioManager.STREAM_ALARM, defaultVolume, 0);
                    }

                }
                else {
                    Log.d("Vibratore", "intestinale"+playingRingtones.size()+" "+removedSomething);
                    // Nothing rings (TimesUpReceiver calls this before each ringtone): the alarm
                    // stream is at the user's level, which the last silenced ringtone puts back.
                    if (playingRingtones.size() == 0) {
                        defaultVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
                    }
                }
            }
        }
    }

    /**
     * Observers are called after every add, update that changed something, and removal.
     */
    public void addObserver(Observer observer) {
        myModelObservable.addObserver(observer);
    }

    public void delObserver(Observer observer) {
        myModelObservable.deleteObserver(observer);
    }

    /**
     * Keyed by timer ID, replacing any ringtone already stored for that ID; shutDownRingtone looks
     * it up by the same ID.
     */
    public void putRingtone(int key,RingtoneHelper.IEndRingtoneInterface playRingtone) {
            synchronized (playingRingtones) {
                playingRingtones.put(key, playRingtone);
            }
        }

}
