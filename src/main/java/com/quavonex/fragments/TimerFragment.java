/*
 * A support-library Fragment that shows one countdown timer page around a
 * LinesCircularProgressBar. Until a duration is set, the bar's startup center and bottom sections
 * open an h/m/s picker, or a purchase prompt on later pages, and a preset list offers saved
 * timers. Once configured, mTimeManager is the live clock and a Handler loop redraws progress
 * about every 33 ms. mTimer is the snapshot used to restore a page: getTimer copies the manager's
 * state into it, and setTimer loads a given timer back into the manager and views. Every change is
 * reported to the host Activity, which is cast to TimerFragmentEventListener, and a screen wake
 * lock is held while a running timer is in front.
 */
package com.quavonex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.toastutorials.ToastBuilder;
import com.andreabaccega.toastutorials.ToastManagers;
import com.andreabaccega.toastutorials.ToastView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.quavonex.androidtimer.GoProDialogBuilder;
import com.quavonex.androidtimer.HelpToasts;
import com.quavonex.androidtimer.MainActivity;
import com.quavonex.androidtimer.R;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.androidtimer.adapters.PresetAdapter;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.linescircularprogressmanagers.BottomSectionManager;
import com.quavonex.linescircularprogressmanagers.CenterSectionManager;
import com.quavonex.linescircularprogressmanagers.StartupBottomSectionManager;
import com.quavonex.linescircularprogressmanagers.StartupCenterSectionManager;
import com.quavonex.linescircularprogressmanagers.TopSectionManager;
import com.quavonex.widget.DownRibbon;
import com.quavonex.widget.LinesCircularProgressBar;
import com.quavonex.widget.MyHmsPickerBuilder;
import com.quavonex.widget.MyHmsPickerDialogFragment;

import java.util.ArrayList;

/**
 * Serves as the target of the h/m/s picker through onDialogHmsSet and as the click listener of the
 * preset list.
 */
public class TimerFragment extends Fragment implements MyHmsPickerDialogFragment.HmsPickerDialogHandler,
		AdapterView.OnItemClickListener {

	/**
	 * Setup values arrive through the arguments Bundle that newInstance fills, not through
	 * constructor parameters.
	 */
	public TimerFragment() {
		Log.d("TimerFragment", "asd-" + this);
	}

	/**
	 * Creates the tracker on first use and reuses it afterwards; it needs getActivity(), so it
	 * works only while the fragment is attached.
	 */
	protected Tracker getGaTracker() {
		if (gaTracker == null) {
			gaTracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-XXXXXXX-X");
		}
		return gaTracker;
	}

	/**
	 * Set in onActivityCreated. updateViewsFromTimer and resetToNotConfiguredState skip all UI
	 * work until then, because the list adapter and the section managers' time manager are bound
	 * there.
	 */
	private boolean onActivityCreatedCalled = false;
	private Tracker gaTracker = null;
	/**
	 * Pushed in by setPurchaseState and read on each click, so a change takes effect on the next
	 * tap: it gates pages other than the first, more than three presets, ringtone choice and
	 * starting a preset while this page runs.
	 */
	private boolean hasPurchased = false;
	/**
	 * Gives both the wake lock tag and the ringtone request code, so pages do not share them.
	 */
	private int fragmentRandomId;

	// mTimer is the live object which keeps storing everything needed for a resume
	private Timer mTimer;

	private Button btnSetTimer;
	private LinesCircularProgressBar circularProgressBar;
	private TopSectionManager topSectionManager;
	private ListView lv;
	private DownRibbon mDownRibbon;
	private ImageButton btnPauseTimer;
	private ImageButton btnDiscardTimer;
	private ImageButton btnRingtone;
	private ImageButton btnSaveAsPreset;

	/**
	 * Replaced by a fresh lock on each acquire in startWakeLock; released only through
	 * stopWakeLock.
	 */
	private PowerManager.WakeLock mWakeLock;

	private CenterSectionManager centerSectionManager;
	private BottomSectionManager bottomSectionManager;

	/**
	 * Drawn while the page is not configured; a tap on either one opens the duration picker or the
	 * purchase prompt.
	 */
	private StartupCenterSectionManager startupCenterManager;
	private StartupBottomSectionManager startupBottomManager;

	/**
	 * Replaced in resetToNotConfiguredState, so the center and bottom managers must be given the
	 * new instance each time that happens.
	 */
	private TimeManager mTimeManager = new TimeManager();

	/**
	 * The redraw loop: each message pulls a fresh TimeInfo from mTimeManager, pushes progress to
	 * the bar and switches to the dismiss button once the timer finishes, then schedules the next
	 * tick.
	 */
	private Handler mUpdateDataHandler = new Handler() {
		// Reused on every tick and filled by update(timeInfo), instead of building a new object
		// about thirty times a second.
		TimeManager.TimeInfo timeInfo = new TimeManager.TimeInfo();
		// Makes the finish switch happen once per finish. It resets as soon as progress drops back
		// below 1.0, for example after +30s is added to a finished timer, so a later finish
		// switches again.
		boolean alreadySwitchedOnTimerFinish = false;

		@Override
		public void handleMessage(Message msg) {

			if (mTimeManager == null || circularProgressBar == null) {
				// Nothing to update yet
			} else {
				mTimeManager.update(timeInfo);

				if (mTimeManager.isConfigured()) {
					// Progress is a fraction; the check below treats 1.0 or more as finished.
					circularProgressBar.setProgress((float) timeInfo.getProgressPercentage());
				}

				if(mTimeManager.isPaused()) {
					// Keeps the bar redrawing while paused, even when the progress value does not
					// change.
					circularProgressBar.invalidate();
				}
				
				// On the first tick at or past 1.0 the set button and the timer buttons are hidden
				// and the dismiss button is shown.
				if (mTimeManager.isConfigured() && timeInfo.getProgressPercentage() >= 1.0) {
					if(!alreadySwitchedOnTimerFinish) {
						alreadySwitchedOnTimerFinish = true;	
						btnSetTimer.setVisibility(View.GONE);
						if (getView() != null) {
							getView().findViewById(R.id.ll_timerbtns).setVisibility(View.GONE);
							getView().findViewById(R.id.btn_dismiss).setVisibility(View.VISIBLE);
						}
						Log.d("Only", "Once");
					}
				} else {
					alreadySwitchedOnTimerFinish = false;
				}
				
			}

			// Keep a single update loop on message 1 so removeMessages(1) can stop it
			removeMessages(1);
			// A 33 ms delay gives roughly 30 redraws per second.
			sendEmptyMessageDelayed(1, 33);
		};

	};

	/**
	 * Quick-add handler: it closes the ribbon and, 700 ms later, adds the seconds to mTimer and
	 * reloads mTimeManager from it.
	 */
	private class MyPlusButtonsClickListener implements View.OnClickListener {

		private String gaLabel;
		private int secondsToAdd;

		public MyPlusButtonsClickListener(String gaLabel, int secondsToAdd) {
			super();
			this.gaLabel = gaLabel;
			this.secondsToAdd = secondsToAdd;
		}

		@Override
		public void onClick(View v) {
			mDownRibbon.doClose();
			getGaTracker().sendEvent("timebuttons", "click", gaLabel, null);
			v.getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					centerSectionManager.doColorBounceEffect();
					// mTimer changes first, so updateFromTimer carries the added seconds into the
					// live clock; the host is told after both are in step.
					mTimer.addSeconds(secondsToAdd);
					mTimeManager.updateFromTimer(mTimer);
					((TimerFragmentEventListener) getActivity()).onTimerUpdated(TimerFragment.this);
				}
			}, 700);
		}
	};

	/**
	 * Adds 30, 60, 300 and 600 seconds; the label string only tags the analytics event.
	 */
	private View.OnClickListener mPlus30SecsListener = new MyPlusButtonsClickListener("+30s", 30);
	private View.OnClickListener mPlus1MinListener = new MyPlusButtonsClickListener("+1m", 60);
	private View.OnClickListener mPlus5MinsListener = new MyPlusButtonsClickListener("+5m", 300);
	private View.OnClickListener mPlus10MinsListener = new MyPlusButtonsClickListener("+10m", 600);

	/**
	 * Each long click shows the button's content description in a toast pointing at that button.
	 * Returning true, even for unknown ids, consumes the long click, so no normal click follows
	 * it.
	 */
	private View.OnLongClickListener mQuickButtonsLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			switch (v.getId()) {
			case R.id.btn_discardtimer: {
				getGaTracker().sendEvent("optionbuttons", "longclick", "discardtimer", null);
				Toast mToast = ToastBuilder.rightPointerToast(v.getContext(), v, v.getContentDescription().toString());
				mToast.show();
			}
				break;
			case R.id.btn_ringtone: {
				getGaTracker().sendEvent("optionbuttons", "longclick", "personalizeringtone", null);
				Toast mToast = ToastBuilder.bottomPointerToast(v.getContext(), v,
						v.getContentDescription().toString());
				mToast.show();
			}
				break;
			case R.id.btn_pause: {
				getGaTracker().sendEvent("optionbuttons", "longclick", "pause", null);
				Toast mToast = ToastBuilder.leftPointerToast(v.getContext(), v, v.getContentDescription().toString());
				mToast.show();
			}
				break;
			case R.id.btn_savepreset: {
				getGaTracker().sendEvent("optionbuttons", "longclick", "savepreset", null);
				Toast mToast = ToastBuilder.bottomPointerToast(v.getContext(), v, v.getContentDescription().toString());
				mToast.show();
			}
				break;
			default:
				break;
			}

			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View toRet = inflater.inflate(R.layout.layout_timer, container, false);

		// getInt returns 0 for a missing key, so a 0 id is replaced by a new random value in
		// 0..999.
		fragmentRandomId = getArguments().getInt("fragmentRandomId");
		if (fragmentRandomId == 0) {
			fragmentRandomId = (int) (Math.random() * 1000);
		}

		circularProgressBar = (LinesCircularProgressBar) toRet.findViewById(R.id.linesCircularProgressBar);
		mDownRibbon = (DownRibbon) toRet.findViewById(R.id.downribbon);

		// The section managers are kept on the fragment instance and reused when the view is built
		// again; only the new bar is given them.
		if (centerSectionManager == null) {
			centerSectionManager = new CenterSectionManager(container.getContext());
		}

		if (bottomSectionManager == null) {
			bottomSectionManager = new BottomSectionManager(container.getContext(),
					R.color.bottom_circle_section_textcolor);
		}

		// Tapping the top section opens the label dialog, and the label that comes back goes
		// through setLabel so a configured timer stores it as well.
		if (topSectionManager == null) {
			topSectionManager = new TopSectionManager(container.getContext(),
					R.color.bottom_circle_section_textcolor) {

				@Override
				public void onClick(LinesCircularProgressBar instance, Context ctx) {
					getGaTracker().sendEvent("click", "topSection", "", null);
					EditLabelDialog labelDialog = EditLabelDialog.newInstance(getLabel());
					labelDialog.setOnLabelSetListener(new EditLabelDialog.OnLabelSetListener() {

						@Override
						public String onLabelSet(String label) {
							TimerFragment.this.setLabel(label);
							getGaTracker().sendEvent("label", "edit", label, null);
							return null;
						}
					});
					labelDialog.show(getFragmentManager(), "label_dialog");

				}
			};
			// The label is the stored timer's label if it is non-empty; otherwise it comes from
			// the page number, e.g. "Timer 3".
			if (mTimer != null && (!TextUtils.isEmpty(mTimer.getLabel()))) {
				topSectionManager.setLabel(mTimer.getLabel());
			} else {
				topSectionManager.setLabel("Timer " + getArguments().getInt("number"));
			}
		}

		// Page 1 is free; on any other page a non-buyer gets the purchase dialog instead of the
		// picker. A missing "number" defaults to 1.
		if (startupCenterManager == null) {
			startupCenterManager = new StartupCenterSectionManager(container.getContext()) {

				@Override
				public void onClick(LinesCircularProgressBar instance, Context ctx) {
					getGaTracker().sendEvent("click", "centerSection", "", null);

					int number = getArguments().getInt("number", 1);
					if (number > 1 && !hasPurchased) {
						new GoProDialogBuilder(ctx).setGoProOnClickListener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
							}
						}).build().show();
					} else {
						new MyHmsPickerBuilder().setFragmentManager(getFragmentManager()).setTargetFragment(TimerFragment.this)
						.setStyleResId(com.doomonafireball.betterpickers.R.style.BetterPickersDialogFragment).show();
					}

				}
			};
		}

		// Delegates to the center handler, so a tap on either section behaves the same.
		if (startupBottomManager == null) {
			startupBottomManager = new StartupBottomSectionManager(container.getContext()) {

				@Override
				public void onClick(LinesCircularProgressBar instance, Context ctx) {
					startupCenterManager.onClick(instance, ctx);
					getGaTracker().sendEvent("click", "bottomSection", "", null);
				}
			};
		}

		// The top section is always wired; the center and bottom drawers depend on whether
		// mTimeManager already has a duration.
		circularProgressBar.setTopDrawer(topSectionManager);
		circularProgressBar.setTopClickHandler(topSectionManager);

		// The configured branch sets drawers only; the startup branch also installs the click
		// handlers that open the picker.
		if (mTimeManager.isConfigured()) {
			circularProgressBar.setCenterDrawer(centerSectionManager);
			circularProgressBar.setBottomDrawer(bottomSectionManager);
			toRet.findViewById(R.id.ll_btnscontainer).setVisibility(View.VISIBLE);
		} else {
			circularProgressBar.setBottomDrawer(startupBottomManager);
			circularProgressBar.setBottomClickHandler(startupBottomManager);
			circularProgressBar.setCenterDrawer(startupCenterManager);
			circularProgressBar.setCenterClickHandler(startupCenterManager);
		}

		// A non-buyer may add presets only while the list holds fewer than three, so a third
		// preset can be saved but not a fourth.
		btnSaveAsPreset = (ImageButton) toRet.findViewById(R.id.btn_savepreset);
		btnSaveAsPreset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGaTracker().sendEvent("btn", "click", "saveAsPreset", null);

				PresetAdapter mAdapter = (PresetAdapter) lv.getAdapter();

				if (hasPurchased || mAdapter.getCount() < 3) {
					final View mView = LayoutInflater.from(v.getContext()).inflate(R.layout.layout_savepreset, null);

					new AlertDialog.Builder(v.getContext()).setTitle(R.string.save_as_preset)
							.setView(mView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									PresetAdapter adapter = (PresetAdapter) lv.getAdapter();
									// FIRST: set the label.
									setLabel(((EditText) mView.findViewById(R.id.et_label)).getText().toString());
									// getTimer() rebuilds the label from getLabel(), which is why
									// setLabel runs first; the adapter is then persisted and every
									// page is told to refresh.
									adapter.add(new Timer(getTimer()));
									adapter.persist(getActivity());

									// call a refresh of the presets in order to
									// make all Fragments update their data
									((TimerFragmentEventListener) getActivity()).onPresetsChanged(TimerFragment.this);

								}
							}).setNegativeButton(android.R.string.no, null).show();

					// Set timer details in mView..
					int nHours = mTimer.getTotalDurationInSeconds() / 3600;
					// The total is split into display parts, e.g. 3725 s gives 1 h, 3725/60 = 62 →
					// 2 min, and 5 s.
					int nMins = (mTimer.getTotalDurationInSeconds() / 60) % 60;
					int nSecs = mTimer.getTotalDurationInSeconds() % 60;

					ArrayList<Integer> toHide = new ArrayList<Integer>();
					// Minutes are hidden only when the hours are hidden too, so 45 s shows only
					// seconds, while 1 h 0 m 5 s still shows minutes as "00".
					if (nHours < 1) {
						toHide.add(R.id.tv_hours);
						toHide.add(R.id.tv_hours_label);
						if (nMins < 1) {
							toHide.add(R.id.tv_minutes);
							toHide.add(R.id.tv_minutes_label);
						}
					}

					for (Integer rId : toHide) {
						mView.findViewById(rId).setVisibility(View.GONE);
					}

					((TextView) mView.findViewById(R.id.tv_hours)).setText(String.format("%d", nHours));
					((TextView) mView.findViewById(R.id.tv_minutes)).setText(String.format("%02d", nMins));
					((TextView) mView.findViewById(R.id.tv_seconds)).setText(String.format("%02d", nSecs));

					((EditText) mView.findViewById(R.id.et_label)).setText(getLabel());

				} else {
					new GoProDialogBuilder(v.getContext()).setGoProOnClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
						}
					}).build().show();
				}

			}
		});

		// Pause toggles a changed copy of mTimer, then hands it to setTimer, which reloads
		// mTimeManager, moves the wake lock and refreshes the views.
		btnPauseTimer = (ImageButton) toRet.findViewById(R.id.btn_pause);
		btnPauseTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Timer tmpTimer = new Timer(mTimer);

				getGaTracker().sendEvent("btn", "click", "pause", null);
				if (tmpTimer.isPaused()) {
					tmpTimer.setPaused(false);
					tmpTimer.setRunning(true);
					// On resume the instance time is reset to now, while the elapsed time saved at
					// pause is left unchanged.
					tmpTimer.setInstanceCreatedTime(System.currentTimeMillis());
					btnPauseTimer.setImageResource(R.drawable.btn_pause);
					
					startWakeLock();

				} else {
					tmpTimer.setPaused(true);
					tmpTimer.setRunning(false);

					// On pause the elapsed time is read from the live clock now and saved,
					// together with the current time, as the point a later resume starts from.
					TimeManager.TimeInfo update = mTimeManager.update();

					tmpTimer.setInstanceCreatedTime(System.currentTimeMillis());
					tmpTimer.setElapsedTimeWhenInstanceCreated(update.getElapsedTime());

					btnPauseTimer.setImageResource(R.drawable.btn_play);
					
					stopWakeLock();

				}
				setTimer(tmpTimer);

				((TimerFragmentEventListener) getActivity()).onTimerUpdated(TimerFragment.this);
			}
		});

		// The host removes or resets the page; the wake lock is released afterwards in any case.
		btnDiscardTimer = (ImageButton) toRet.findViewById(R.id.btn_discardtimer);
		btnDiscardTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGaTracker().sendEvent("btn", "click", "discard", null);
				((TimerFragmentEventListener) getActivity()).discardTimer(TimerFragment.this);

				// Release the wakelock
				stopWakeLock();
			}
		});

		// Same page-number and purchase gate as the startup center section. The thin font is
		// loaded from assets each time the view is built.
		btnSetTimer = (Button) toRet.findViewById(R.id.btn_settimer);
		btnSetTimer.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Thin.ttf"));
		btnSetTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("TimerFragment", "setTimer-" + TimerFragment.this);
				getGaTracker().sendEvent("btn", "click", "setTimer", null);
				int number = getArguments().getInt("number", 1);
				if (number > 1 && !hasPurchased) {
					new GoProDialogBuilder(v.getContext()).setGoProOnClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
						}
					}).build().show();

				} else {
					new MyHmsPickerBuilder().setFragmentManager(getFragmentManager()).setTargetFragment(TimerFragment.this)
					.setStyleResId(com.doomonafireball.betterpickers.R.style.BetterPickersDialogFragment).show();
				}

			}
		});

		// Buyers get the system alarm ringtone picker with the timer's current URI preselected;
		// the request code is unique to this page so onActivityResult can match it.
		btnRingtone = (ImageButton) toRet.findViewById(R.id.btn_ringtone);
		btnRingtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (hasPurchased) {
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_for_this_timer));
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getTimer().getRingtoneUri(v.getContext()));
					startActivityForResult(intent, getRingtoneRequestID());
				} else {
					new GoProDialogBuilder(v.getContext()).setGoProOnClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
						}
					}).build().show();
				}
			}
		});

		// Shown only after the timer finishes; it discards the page the same way the discard
		// button does.
		toRet.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TimerFragmentEventListener) getActivity()).discardTimer(TimerFragment.this);
				stopWakeLock();
			}
		});

		// Lists saved presets; its adapter is set in onActivityCreated, where the activity is
		// available.
		lv = (ListView) toRet.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		lv.setItemsCanFocus(true);

		toRet.findViewById(R.id.btn_plus30s).setOnClickListener(mPlus30SecsListener);
		toRet.findViewById(R.id.btn_plus1min).setOnClickListener(mPlus1MinListener);
		toRet.findViewById(R.id.btn_plus5min).setOnClickListener(mPlus5MinsListener);
		toRet.findViewById(R.id.btn_plus10min).setOnClickListener(mPlus10MinsListener);

		/* Assign long click handlers to the top buttons */
		toRet.findViewById(R.id.btn_pause).setOnLongClickListener(mQuickButtonsLongClickListener);
		toRet.findViewById(R.id.btn_ringtone).setOnLongClickListener(mQuickButtonsLongClickListener);
		toRet.findViewById(R.id.btn_savepreset).setOnLongClickListener(mQuickButtonsLongClickListener);
		toRet.findViewById(R.id.btn_discardtimer).setOnLongClickListener(mQuickButtonsLongClickListener);

		return toRet;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Section managers are bound to mTimeManager here. If setTimer ran before this point, its
		// view update was skipped, so the views are caught up now.
		super.onActivityCreated(savedInstanceState);

		lv.setAdapter(new PresetAdapter(getActivity(), this));

		onActivityCreatedCalled = true;

		centerSectionManager.setTimeManager(mTimeManager);
		bottomSectionManager.setTimeManager(mTimeManager);

		if (mTimer != null) {
			updateViewsFromTimer();
		}

		final Activity mActivity = getActivity();
		// Posted to the queue, so the help toast is built after onActivityCreated returns,
		// pointing at the set button.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				ToastManagers toastManagers = new ToastManagers(mActivity);
				toastManagers.showHelpToast(mActivity, HelpToasts.SET_TIMER, ToastView.ArrowPosition.BOTTOM,
						btnSetTimer);
			}
		});

	}

	/**
	 * Switches the page to its configured look from mTimer, which must not be null. It sets pause
	 * or play state, swaps in the live drawers without click handlers, picks timer buttons or
	 * dismiss by current progress, and restarts the redraw loop.
	 */
	public void updateViewsFromTimer() {

		if (onActivityCreatedCalled) {

			if (topSectionManager != null) {
				topSectionManager.setLabel(mTimer.getLabel());
			}

			if (mTimer.isPaused()) {

				if (btnPauseTimer != null) {
					btnPauseTimer.setImageResource(R.drawable.btn_play);
				}
				// A paused timer also puts mTimeManager and the center section into pause mode.
				mTimeManager.pauseOn();
				centerSectionManager.startPauseMode();

			} else {
				if (btnPauseTimer != null) {
					btnPauseTimer.setImageResource(R.drawable.btn_pause);
				}
				centerSectionManager.stopPauseMode();

			}

			circularProgressBar.setCenterDrawer(centerSectionManager);
			circularProgressBar.setBottomDrawer(bottomSectionManager);

			circularProgressBar.setCenterClickHandler(null);
			circularProgressBar.setBottomClickHandler(null);

			btnSetTimer.setVisibility(View.GONE);

			if (getView() != null) {
				getView().findViewById(R.id.ll_btnscontainer).setVisibility(View.VISIBLE);

				TimeManager.TimeInfo tInfo = mTimeManager.update();

				if (tInfo.getProgressPercentage() >= 1.0) {
					getView().findViewById(R.id.ll_timerbtns).setVisibility(View.GONE);
					getView().findViewById(R.id.btn_dismiss).setVisibility(View.VISIBLE);

				} else {
					getView().findViewById(R.id.ll_timerbtns).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.btn_dismiss).setVisibility(View.GONE);
				}

			}

			// Clearing first leaves a single pending tick, so repeated calls never start parallel
			// loops.
			mUpdateDataHandler.removeMessages(1);
			mUpdateDataHandler.sendEmptyMessage(1);

		}
	}

	/**
	 * Picker callback: it swaps the startup sections for the live ones, starts the clock at the
	 * current time with the chosen duration, shows the buttons and starts the redraw loop.
	 */
	@Override
	public void onDialogHmsSet(int hours, int minutes, int seconds) {
		// The analytics label pads each part to two digits, e.g. 1 h 5 m 0 s becomes "01-05-00".
		getGaTracker().sendEvent("timerset", "fromhms",
				String.format("%02d-%02d-%02d", hours, minutes, seconds), null);
		circularProgressBar.setCenterClickHandler(null);
		circularProgressBar.setBottomClickHandler(null);
		circularProgressBar.setCenterDrawer(centerSectionManager);
		circularProgressBar.setBottomDrawer(bottomSectionManager);
		mTimeManager.setStartingPoint(System.currentTimeMillis());
		mTimeManager.setDuration(hours, minutes, seconds);
		getView().findViewById(R.id.ll_btnscontainer).setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mDownRibbon.quickShowButtons();
			}
		}, 500);

		mUpdateDataHandler.removeMessages(1);
		mUpdateDataHandler.sendEmptyMessage(1);

		btnSetTimer.setVisibility(View.GONE);

		getView().findViewById(R.id.ll_timerbtns).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_dismiss).setVisibility(View.GONE);

		((TimerFragmentEventListener) getActivity()).onTimerConfigured(this);
		
		startWakeLock();

	}

	/**
	 * The label reaches mTimer whenever the page is configured, running or paused; otherwise it is
	 * kept only by the top section manager.
	 */
	public void setLabel(String labelToSet) {
		if (topSectionManager != null) {
			topSectionManager.setLabel(labelToSet);
		}

		if (mTimeManager.isConfigured()) {
			// getTimer() creates mTimer if needed and resyncs it first; its label comes from the
			// top section, which was already updated above.
			getTimer();
			mTimer.setLabel(labelToSet);
			if (getActivity() != null) {
				((TimerFragmentEventListener) getActivity()).onTimerUpdated(this);
			}
		}
	}

	/**
	 * The top section's label wins, then mTimer's; an empty result means neither has one.
	 */
	public String getLabel() {
		if (topSectionManager != null && !TextUtils.isEmpty(topSectionManager.getLabel())) {
			return topSectionManager.getLabel();
		}
		if (mTimer != null && !TextUtils.isEmpty(mTimer.getLabel())) {
			return mTimer.getLabel();
		}

		return "";
	}

	/**
	 * A preset tapped on a running page opens it on another page, for buyers only. On an idle page
	 * it starts here, free only on the first page.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
		getGaTracker().sendEvent("preset", "click", "pos" + position, null);
		PresetAdapter adapter = (PresetAdapter) lv.getAdapter();
		final Timer timer = adapter.getItem(position);

		if (mTimeManager.isConfigured()) {
			if (hasPurchased) {
				new AlertDialog.Builder(clickedView.getContext()).setTitle(R.string.dialog_timerrunning)
						.setMessage(R.string.dialog_text_timerrunning)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The preset is reset to start now and handed to the fragment from
								// getLastTimerFragment; then a page is added, the host is told,
								// the ribbon closes and the pager moves to that fragment.
								TimerFragment addedFragment = ((MainActivity) getActivity()).getLastTimerFragment();

								// The preset is reset so it starts running from zero at this moment
								// rather than resuming old elapsed time or a paused state.
								timer.setElapsedTimeWhenInstanceCreated(0);
								timer.setInstanceCreatedTime(System.currentTimeMillis());
								timer.setStartedWhen(System.currentTimeMillis());
								timer.setPaused(false);
								timer.setRunning(true);

								addedFragment.setTimer(timer);

								((MainActivity) getActivity()).addPage();
								((TimerFragmentEventListener) getActivity()).onTimerConfigured(addedFragment);
								mDownRibbon.doClose();
								((MainActivity) getActivity()).changePageTo(addedFragment);
							}
						}).setNegativeButton(android.R.string.no, null).show();

			} else {
				new GoProDialogBuilder(clickedView.getContext()).setGoProOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
					}
				}).build().show();
			}

		} else {
			// Defaulting "number" to 2 makes a missing page number count as a later page, so it is
			// gated.
			if (!hasPurchased && getArguments().getInt("number", 2) != 1) {
				new GoProDialogBuilder(clickedView.getContext()).setGoProOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						((TimerFragmentEventListener) getActivity()).launchPurchaseFlow();
					}
				}).build().show();
			} else {

				((DownRibbon) getView().findViewById(R.id.downribbon)).doClose();
				// The page is still unconfigured here, so the label reaches only the top section.
				// The duration and the start time are then set on the live clock.
				setLabel(timer.getLabel());
				mTimeManager.setDuration(timer.getTotalDurationInSeconds());
				mTimeManager.setStartingPoint(System.currentTimeMillis());

				circularProgressBar.setCenterClickHandler(null);
				circularProgressBar.setBottomClickHandler(null);
				circularProgressBar.setCenterDrawer(centerSectionManager);
				circularProgressBar.setBottomDrawer(bottomSectionManager);

				btnSetTimer.setVisibility(View.GONE);

				getView().findViewById(R.id.ll_timerbtns).setVisibility(View.VISIBLE);
				// After 1000 ms the button container appears, the host is told, the redraw loop
				// and wake lock start, and 500 ms later the ribbon shows its buttons.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						getView().findViewById(R.id.ll_btnscontainer).setVisibility(View.VISIBLE);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								mDownRibbon.quickShowButtons();
							}
						}, 500);

						((TimerFragmentEventListener) getActivity()).onTimerConfigured(TimerFragment.this);

						mUpdateDataHandler.removeMessages(1);
						mUpdateDataHandler.sendEmptyMessage(1);
						
						startWakeLock();
					}
				}, 1000);

			}
		}

	}

	/**
	 * Keeps its own copy of the given timer, reloads the live clock from it, holds the wake lock
	 * only when it is not paused, and refreshes the views.
	 */
	public void setTimer(Timer timer) {

		// A timer equal to the current one is ignored, so applying the same state twice does not
		// restart anything.
		if (mTimer == null || !mTimer.equals(timer)) {
			mTimer = new Timer(timer);
			mTimeManager.updateFromTimer(mTimer);
			// Set the wake lock only if the timer was started running.
			if(mTimer.isPaused()) {
				stopWakeLock();
			} else {
				startWakeLock();
			}

			updateViewsFromTimer();
		}
	}

	/**
	 * Returns mTimer, creating it from the label and the clock's duration if absent. On a
	 * configured page it first copies the clock's current state into mTimer.
	 */
	public Timer getTimer() {
		if (mTimer == null) {
			mTimer = new Timer(getLabel(), (mTimeManager.getDurationInSeconds()));
		}

		if (!mTimeManager.isConfigured()) {
			return mTimer;
		}

		TimeManager.TimeInfo tInfo = mTimeManager.update();

		mTimer.setLabel(getLabel());
		// Seconds added later are subtracted from the clock's total; for example, with 360 s on
		// the clock and 60 added, 300 is stored.
		mTimer.setDurationInSeconds(mTimeManager.getDurationInSeconds() - mTimer.getSecondsPostAdded());
		mTimer.setStartedWhen(mTimeManager.getStartingPoint());
		mTimer.setElapsedTimeWhenInstanceCreated(tInfo.getElapsedTime());
		mTimer.setInstanceCreatedTime(System.currentTimeMillis());
		mTimer.setRunning(mTimeManager.isRunning());
		mTimer.setPaused(mTimeManager.isPaused());

		return mTimer;
	}

	public boolean isRunning() {
		return mTimeManager.isRunning();
	}

	/**
	 * Stops the redraw loop and the wake lock while the page is not in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mUpdateDataHandler.removeMessages(1);

		stopWakeLock();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarts the loop; handleMessage clears message 1 before rescheduling, so a duplicate
		// tick collapses into a single loop.
		mUpdateDataHandler.sendEmptyMessage(1);

		if (isConfigured()) {
			startWakeLock();
		}
	}

	/**
	 * Lets the host move the wake lock as pages are paged in and out of view.
	 */
	public void onFragmentBroughtToFront(boolean isFront) {
		if(!isFront) {
			stopWakeLock();
		}
		else {
			startWakeLock();
		}
	}
	
	/** Helper function for centralMethod for wake lock acquire/ release */
	private void startWakeLock() {
		// Acquire the wake lock only if it isn't already held
		// AND this is a running timer (don't do it otherwise)
		if ((mWakeLock == null || !mWakeLock.isHeld()) && getActivity() != null
				&& (mTimer != null && mTimer.isRunning() )) {
			// The tag includes the page id, e.g. "wakelock_42". SCREEN_DIM keeps the screen on at
			// low brightness, and ON_AFTER_RELEASE keeps it on a little longer after release.
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK 
					| PowerManager.ON_AFTER_RELEASE, "wakelock_" + fragmentRandomId);
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases only a held lock, so extra calls from discard, pause and reset do nothing.
	 */
	private void stopWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d("TimerFragment[" + fragmentRandomId + "]", "wakelock - released...");
		}
	}

	/**
	 * Checks whether this Fragment was already configured with a timer duration configuration.
	 */
	public boolean isConfigured() {
		return mTimeManager.isConfigured();
	}

	/**
	 * Resets this Timer data model to not configured state, so that the UI can be switched to it's negative
	 * (not configured) countpart.
	 */
	public void resetToNotConfiguredState() {
		// An empty page keeps no screen on.
		stopWakeLock();

		// Reset the internal timeManager..
		mTimeManager = new TimeManager();
		// With mTimer cleared, the next getTimer() builds a new one from the fresh, unconfigured
		// clock.
		mTimer = null;

		// Just reset the UI
		if (onActivityCreatedCalled) {
			centerSectionManager.stopPauseMode();

			// The center and bottom managers still point at the old clock until they get the new
			// one here.
			centerSectionManager.setTimeManager(mTimeManager);
			bottomSectionManager.setTimeManager(mTimeManager);

			circularProgressBar.setCenterDrawer(startupCenterManager);
			circularProgressBar.setBottomDrawer(startupBottomManager);
			circularProgressBar.setCenterClickHandler(startupCenterManager);
			circularProgressBar.setBottomClickHandler(startupBottomManager);

			if (getView() != null) {
				btnSetTimer.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ll_btnscontainer).setVisibility(View.GONE);
				getView().findViewById(R.id.ll_timerbtns).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_dismiss).setVisibility(View.GONE);
			}

			// Assure we stop the color circle animation
			circularProgressBar.stopLiteCircleColorAnimation();

			// After the progress is reset, invalidate forces the startup look to draw now, not on
			// a later event.
			circularProgressBar.setProgress(-1);
			circularProgressBar.invalidate();

		}

	}

	/**
	 * Asks the preset adapter to reload its data; this is skipped while detached, since it needs
	 * the activity.
	 */
	public void callRefreshPresets() {
		if (getActivity() != null) {
			((PresetAdapter) lv.getAdapter()).reloadData(getActivity());
		}
	}

	/**
	 * Since the page id is in 0..999, request codes fall in 1000..1999.
	 */
	private int getRingtoneRequestID() {
		return fragmentRandomId + 1000;
	}

	/**
	 * Handles only this page's ringtone request with an OK result. The picked URI is stored on the
	 * timer through getTimer(), and the host is told.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == getRingtoneRequestID() && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			Toast mToast = ToastBuilder.bottomPointerToast(getActivity(), btnRingtone, getString(R.string.ringtone_set_for_timer));
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();

			getTimer().setRingtoneUri(uri);

			((TimerFragmentEventListener) getActivity()).onTimerUpdated(TimerFragment.this);

		}
	}

	/**
	 * Each new page gets a random id in 0..999 for its wake lock and request code, plus its page
	 * number.
	 */
	public static TimerFragment newInstance(int number) {
		TimerFragment toRet = new TimerFragment();
		Bundle args = new Bundle();
		// assign a random number for acquiring wakeLocks.
		args.putInt("fragmentRandomId", (int) (Math.random() * 1000));
		args.putInt("number", number);
		toRet.setArguments(args);
		return toRet;
	}

	/**
	 * Only stores the flag; nothing is redrawn, and it is read on the next gated click.
	 */
	public void setPurchaseState(boolean hasPurchased) {
		this.hasPurchased = hasPurchased;
	}

	/**
	 * The host Activity must implement this, since each callback casts getActivity() to it without
	 * a check.
	 */
	public interface TimerFragmentEventListener {

		public void onTimerConfigured(TimerFragment updatedTimerFragment);

		public void onPresetsChanged(TimerFragment triggerFragment);

		public void onTimerUpdated(TimerFragment updatedTimerFragment);

		public void discardTimer(TimerFragment discardedTimerFragment);

		public void launchPurchaseFlow();
	}
}
