/*
 * Shows the screen for an expired timer: a LinesCircularProgressBar drawn by top, center and
 * bottom section managers, plus buttons to dismiss, restart, snooze and add 30 s, 1 min, 5 min or
 * 10 min. The timer given to setTimer or newInstance feeds one TimeManager, which the center and
 * bottom managers share. While the fragment is resumed, a Handler refreshes the progress about 30
 * times a second. Every user action is forwarded to the host activity, which must implement
 * EventListener, and the add-time, dismiss and long-click actions are also sent as analytics
 * events. setTimer may run before the view exists, so updateViewsFromTimer does nothing until
 * onActivityCreated has run.
 */
package com.quavonex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andreabaccega.toastutorials.ToastBuilder;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.quavonex.androidtimer.R;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.linescircularprogressmanagers.BottomSectionManager;
import com.quavonex.linescircularprogressmanagers.CenterSectionManager;
import com.quavonex.linescircularprogressmanagers.TopSectionManager;
import com.quavonex.widget.LinesCircularProgressBar;

public class TimesUpFragment extends Fragment {
	private LinesCircularProgressBar circularProgressBar;
	/**
	 * Set in onActivityCreated, once the managers exist and hold the TimeManager. It gates
	 * updateViewsFromTimer.
	 */
	private boolean onActivityCreatedCalled = false;
	private CenterSectionManager centerSectionManager;
	private BottomSectionManager bottomSectionManager;
	private TopSectionManager topSectionManager;
	private TimeManager mTimeManager;
	private Tracker gaTracker = null;
	private Timer mTimer;
    /**
     * Created on first use. It needs an attached activity, so it can only be called while the
     * fragment is attached.
     */
    protected Tracker getGaTracker() {
		if( gaTracker == null)
			gaTracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-00000000-0");
		return gaTracker;	
	}
	public TimesUpFragment() {
		super();
		// Created in the constructor so that newInstance can call setTimer, and through it
		// updateFromTimer, before any lifecycle method runs.
		mTimeManager = new TimeManager();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View toRet = inflater.inflate(R.layout.layout_timer_expired, container, false);

		circularProgressBar = (LinesCircularProgressBar) toRet.findViewById(R.id.linesCircularProgressBar);
		
		// center section
		if( centerSectionManager == null ) {
			// Each manager is created only when it is null, so a recreated view reuses the
			// existing managers and their state.
			centerSectionManager = new CenterSectionManager(container.getContext());
		}
		
		// bottom section
		if (bottomSectionManager == null) {
			bottomSectionManager = new BottomSectionManager(container.getContext(), R.color.bottom_circle_section_textcolor);	
		}
		if( topSectionManager == null ) {
			// An anonymous subclass whose onClick does nothing, so tapping the top section has no
			// effect on this screen.
			topSectionManager = new TopSectionManager(container.getContext(), R.color.bottom_circle_section_textcolor) {
				@Override
				public void onClick(LinesCircularProgressBar instance,
						Context ctx) {
					// do nothing
				}
			};
			// A label is applied here only when non-empty. updateViewsFromTimer later sets it
			// without that check.
			if( mTimer != null && !TextUtils.isEmpty(mTimer.getLabel()) ) {
				topSectionManager.setLabel( mTimer.getLabel() );
			}
		}		
		
		// Tapping the center of the circle snoozes, the same as the snooze button.
		circularProgressBar.setCenterClickHandler(new LinesCircularProgressBar.ISectionClickHandler() {							
			@Override
			public void onClick(LinesCircularProgressBar instance, Context ctx) {
				((EventListener) getActivity()).snoozeTimer();
			}
		});	
		
		circularProgressBar.setTopDrawer(topSectionManager);
		circularProgressBar.setTopClickHandler(topSectionManager);
		
		// If the TimeManager is not yet configured, the center and bottom drawers are left off.
		// updateViewsFromTimer attaches them once a timer arrives.
		if(mTimeManager.isConfigured()) {
			circularProgressBar.setCenterDrawer(centerSectionManager);
			circularProgressBar.setBottomDrawer(bottomSectionManager);				
		}
		
		 // Dismiss,Restart and Snooze buttons
		 toRet.findViewById(R.id.btn_dismiss).setOnClickListener(mDismissListener);
		 toRet.findViewById(R.id.btn_restart).setOnClickListener(mRestartListener);
		 toRet.findViewById(R.id.btn_snooze).setOnClickListener(mSnoozeListener);
		 // time buttons
		 toRet.findViewById(R.id.btn_plus30s).setOnClickListener(mPlus30SecsListener);
		 toRet.findViewById(R.id.btn_plus1min).setOnClickListener(mPlus1MinListener);
		 toRet.findViewById(R.id.btn_plus5min).setOnClickListener(mPlus5MinsListener);
		 toRet.findViewById(R.id.btn_plus10min).setOnClickListener(mPlus10MinsListener);
		 // long click listeners
		 toRet.findViewById(R.id.btn_restart).setOnLongClickListener(mQuickButtonsLongClickListener);
		 toRet.findViewById(R.id.btn_snooze).setOnLongClickListener(mQuickButtonsLongClickListener);
		return toRet;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		onActivityCreatedCalled = true;
		// Needs the managers that onCreateView created, so it must follow that call.
		centerSectionManager.setTimeManager(mTimeManager);
		bottomSectionManager.setTimeManager(mTimeManager);
		if( mTimer != null ) {
			// Catches up on a timer set before the view existed, when updateViewsFromTimer did
			// nothing.
			updateViewsFromTimer();
		}
	}
	
	public void updateViewsFromTimer( ) {
		if( onActivityCreatedCalled ) {

			if (topSectionManager != null) {
				topSectionManager.setLabel(mTimer.getLabel());			}
	
			circularProgressBar.setCenterDrawer(centerSectionManager);
			circularProgressBar.setBottomDrawer(bottomSectionManager);
			
			// Clearing before sending keeps at most one update message queued, so repeated calls
			// do not speed up the refresh loop.
			mUpdateDataHandler.removeMessages(1);
			mUpdateDataHandler.sendEmptyMessage(1);
		}
	}
	
	public void setTimer(Timer timer) {
		// A timer equal to the current one is ignored. Otherwise a new Timer is built from it,
		// loaded into the TimeManager, and the views are refreshed.
		if( mTimer == null || !mTimer.equals(timer)) {
			mTimer = new Timer(timer);
			mTimeManager.updateFromTimer(mTimer);
			updateViewsFromTimer();
		}
	}
	
	public Timer getTimer() {
		return mTimer;
	}
	
	private Handler mUpdateDataHandler = new Handler() {

		// One TimeInfo is reused and refilled on every tick.
		private TimeManager.TimeInfo timeInfo = new TimeManager.TimeInfo();

		public void handleMessage(Message msg) {			
			if (mTimeManager != null && circularProgressBar != null ) {
				mTimeManager.update(timeInfo);
				if (mTimeManager.isConfigured()) {
					circularProgressBar.setProgress((float) timeInfo.getProgressPercentage());
				}
			}
			
			removeMessages(1);
			// 1000 / 30 is integer division, giving a delay of 33 ms. The loop reschedules itself
			// on every tick, even when nothing was drawn, until onPause removes the message.
			sendEmptyMessageDelayed(1, 1000 / 30);
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		mUpdateDataHandler.removeMessages(1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mUpdateDataHandler.sendEmptyMessage(1);
	}
	
    private class MyPlusBtnsClickListener implements View.OnClickListener {
        private String gaString;
		private int seconds;

		public MyPlusBtnsClickListener(String gaString, int seconds) {
			this.gaString = gaString;
			this.seconds = seconds;
		}

		@Override
		public void onClick(View v) {
            // A fresh TimeManager built from mTimer reports the current remaining time; a negative
            // value means the timer has run past zero.
            TimeManager.TimeInfo tInfo = new TimeManager(mTimer).update();
			if( tInfo.getRemainingTime()  < 0 ) {
				mTimer.addSeconds(seconds);
				// Past zero, the overrun is also taken off the elapsed value. For example, with a
				// remaining time of -20, adding 30 also lowers getElapsedTimeWhenInstanceCreated()
				// by 20.
				mTimer.setElapsedTimeWhenInstanceCreated( mTimer.getElapsedTimeWhenInstanceCreated() - Math.abs( tInfo.getRemainingTime() ) );
			} else {
				mTimer.addSeconds(seconds);
			}
			
			// Refreshes the shared TimeManager before the activity is told, so the progress bar
			// uses the new values on its next tick.
			mTimeManager.updateFromTimer(mTimer);
			((TimesUpFragment.EventListener) (getActivity())).timerUpdated();
			getGaTracker().sendEvent("timesupbuttons", "click", gaString, null);
			
		}
    }
    
    /**
     * gaString becomes the event label; seconds is the amount added (30, 60, 300, 600).
     */
    private View.OnClickListener mPlus30SecsListener = new MyPlusBtnsClickListener("+30s", 30);
    private View.OnClickListener mPlus1MinListener = new MyPlusBtnsClickListener("+1m", 60);
    private View.OnClickListener mPlus5MinsListener= new MyPlusBtnsClickListener("+5m", 300);
    private View.OnClickListener mPlus10MinsListener= new MyPlusBtnsClickListener("+10m", 600);
    
	private View.OnClickListener mDismissListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getGaTracker().sendEvent("timesupbuttons", "click", "dismiss", null);
			((TimesUpFragment.EventListener) (getActivity())).dismissTimer();
		}
	};
	
    private View.OnClickListener mSnoozeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((TimesUpFragment.EventListener) (getActivity())).snoozeTimer();
		}
	};

	private View.OnClickListener mRestartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((TimesUpFragment.EventListener) (getActivity())).restartTimer();
		}
	};
	
    
	public static TimesUpFragment newInstance(Timer t) {
		TimesUpFragment toRet = new TimesUpFragment(); 
		// Runs before the fragment is attached, so only the TimeManager is updated; the views
		// catch up in onActivityCreated.
		toRet.setTimer(t);
		return toRet;
	}
	
	private View.OnLongClickListener mQuickButtonsLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			switch( v.getId() ) {
				case R.id.btn_snooze :
					getGaTracker().sendEvent("optionbuttons", "longclick", "snooze", null);
					// Shows the button's content description as a toast pointing at the button.
					ToastBuilder.rightPointerToast(v.getContext(), v, v.getContentDescription().toString()).show();
					break;
				case R.id.btn_restart :
					getGaTracker().sendEvent("optionbuttons", "longclick", "restart", null);
					ToastBuilder.leftPointerToast(v.getContext(), v, v.getContentDescription().toString()).show();
					break;
				default :
					break;
			}
			// Returns true for every view, including the default case, so a long press is always
			// consumed.
			return true;
		}
	};
	
	/**
	 * Every button and the center tap cast getActivity() to this type, so the host activity must
	 * implement it.
	 */
	public  interface EventListener {
		public void restartTimer();
		
		public void dismissTimer();
		
		public void snoozeTimer();
		
		public void timerUpdated();
	}
}
