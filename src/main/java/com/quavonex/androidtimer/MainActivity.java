/*
 * Keeps a swipeable pager of timer pages in step with a background timer service, which the
 * activity both starts and binds to. When the connection arrives, it builds one page per service
 * timer plus a trailing blank page. It then observes the service and reconciles the pages against
 * the service's timer list by ID on every change. Timers also arrive from the widget, from NFC
 * push messages and from pages the user configures. Each one is sent to the service at once, or
 * parked until binding completes. Billing is set up on every resume, and its purchase flag is
 * pushed to each page, to preferences and to the widget component's enabled state.
 */
package com.quavonex.androidtimer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.andreabaccega.toastutorials.ToastBuilder;
import com.andreabaccega.toastutorials.ToastManagers;
import com.andreabaccega.toastutorials.ToastView;
import com.android.vending.billing.BeautifulTimerIabHelper;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.google.gson.Gson;
import com.quavonex.androidtimer.adapters.TimerPagerAdapter;
import com.quavonex.androidtimer.androidwidgetstuff.WidgetProvider;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.crosspromotion.CrossPromotionDialogFragment;
import com.quavonex.fragments.HandFragment;
import com.quavonex.fragments.TimerFragment;
import com.quavonex.widget.BetterPopupWindow;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.simonvt.messagebar.MessageBar;

/**
 * Receives page-change events from the indicator and events from each timer page, and forwards
 * timer changes from those pages to the service.
 */
public class MainActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, TimerFragment.TimerFragmentEventListener {

	/**
	 * Action that makes onResume finish this instance and start a fresh one; getRestartIntent
	 * builds intents carrying it.
	 */
	private static final String ACTION_RESTART = "com.quavonex.androidtimer.RESTART";

	private TimerPagerAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private Tracker mGaTracker;
	private MessageBar mMessageBar;
	private BetterPopupWindow popupWindow;
	/**
	 * Holds one widget or NFC timer that arrived before the service was bound. onServiceConnected
	 * hands it over and clears it, so a second arrival before binding replaces the first.
	 */
	private Timer timerToAddWhenServiceInstanceReconnects;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; most callers check it for
	 * null before use.
	 */
	TimerService serviceInstance = null;

	/**
	 * Set in onDestroy so the service observer, which can outlive this activity, removes itself on
	 * its next update instead of touching this activity's pages.
	 */
	private boolean hasBeenDestroyed = false;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d("MainActivity", "onServiceConnected");
			// Pages are built in the service's order, each with the current purchase flag, and a
			// blank page is then appended to stay last for new input.
			serviceInstance = ((TimerService.MyBinder) binder).getService();
			final List<Timer> timers = serviceInstance.getTimers();
			for (Timer t : timers) {
				final TimerFragment toAdd = mAdapter.addPage();
				toAdd.setPurchaseState(hasPurchased);
				toAdd.setTimer(t);
			}
			addPage();
			if (timers.size() > 0) {
				onPageSelected(0);
			}
			onPageSelected(0);
			serviceInstance.showNotificationsAsync();
			// When a notification launched the activity with a timer ID, the pages now exist, so
			// the ID can be turned into a position here.
			if ("com.quavonex.androidtimer.GOTOTIMER".equals(getIntent().getAction())) {
				final int adapterPosition = mAdapter
						._internalGetFragmentPositionByTimerId(getIntent()
								.getIntExtra("EXTRA_TIMERID", -1));
				mPager.setCurrentItem(adapterPosition);
				mIndicator.setCurrentItem(adapterPosition);
			}
			// On each service change, the observer matches pages to service timers by ID, drops
			// pages whose timer is gone and appends pages for new timers.
			serviceInstance.addObserver(new Observer() {

				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
				public void update(Observable observable, Object data) {
					// On API 17 and later, isDestroyed also catches a destroyed activity. A
					// failing delObserver is ignored because the observer is leaving anyway.
					if (hasBeenDestroyed
							|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && MainActivity.this
									.isDestroyed())) {
						try {
							serviceInstance.delObserver(this);
						} catch (Exception e) {
							// DO NOTHING
						}
						return;
					}
					List<Timer> timers = serviceInstance.getTimers();
					// These flags record which pages and which service timers found a match; a new
					// Java boolean array already starts all false.
					boolean[] updatedFragments = new boolean[mAdapter
							.getCount()];
					boolean[] updatedTimers = new boolean[timers.size()];
					int i;
					for (i = 0; i < updatedFragments.length; i++) {
						updatedFragments[i] = false;
					}
					// Only configured pages can match. The first page with the same ID takes the
					// new timer object, and the inner loop stops there.
					for (Timer t : timers) {
						for (i = 0; i < mAdapter.getCount(); i++) {
							TimerFragment tmpFragment = mAdapter.getItem(i);
							Timer tmp = tmpFragment.getTimer();
							if (tmpFragment.isConfigured()
									&& t.getID() == tmp.getID()) {
								updatedFragments[i] = true;
								updatedTimers[timers.indexOf(t)] = true;
								tmpFragment.setTimer(t);
								break;
							}
						}
					}
					// Unmatched configured pages are removed from the end backwards, so each
					// removal leaves the indexes still to be visited unchanged. Unconfigured
					// pages, such as the trailing blank one, are kept.
					for (i = updatedFragments.length - 1; i >= 0; i--) {
						if (!updatedFragments[i]) {
							if (mAdapter.getItem(i).isConfigured()) {
								removeFragment(i);
							}
						}
					}
					// Each service timer with no page is written into the last page, which is the
					// blank one, and a new blank page is appended. Example: service IDs 3 and 5
					// with pages [3, blank]: 3 matches, 5 fills the blank page, and a new blank
					// follows, giving [3, 5, blank].
					for (i = 0; i < updatedTimers.length; i++) {
						if (!updatedTimers[i]) {
							TimerFragment timerFragment = mAdapter.getItem(mAdapter.getCount() - 1);
							timerFragment.setTimer(timers.get(i));
							addPage();
						}
					}
				}

			});
			// A timer that came in from the widget or NFC while the service was not bound is
			// handed over now; its page was already filled in onResume, and the observer gives
			// that page the ID the service assigns.
			if (timerToAddWhenServiceInstanceReconnects != null) {
				serviceInstance
						.addTimer(timerToAddWhenServiceInstanceReconnects);
				timerToAddWhenServiceInstanceReconnects = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceInstance = null;
		}
	};
	/**
	 * Request code for the billing purchase flow; onActivityResult lets the billing helper claim
	 * results before anything else.
	 */
	private static final int REQUEST_CODE_PURCHASE_PRO = 109;
	private IabHelper mPlayStoreBillingHelper;
	/**
	 * Read from preferences in onCreate, then replaced by the inventory query or a purchase
	 * result, and pushed out by replicatePurchaseState.
	 */
	private boolean hasPurchased = false;
	/**
	 * Last selected position, or MIN_VALUE before any selection, so onPageSelected can tell the
	 * page it left that it is no longer in front.
	 */
	private int prevPos = Integer.MIN_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		mAdapter = new TimerPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		// The service is started as well as bound, so it outlives this activity's binding. Pages
		// are built only when the connection arrives, not here.
		startService(new Intent(this, TimerService.class));
		Log.d("MainActivity", "onCreate - BindService");
		bindService(new Intent(this, TimerService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		Log.d("MainActivity", "onCreate - PostBindService");
		mGaTracker = GoogleAnalytics.getInstance(this).getTracker(
				"UA-XXXXXXX-X");
		mGaTracker.sendView("/mainActivity");
		// Queued analytics hits are dispatched every 30 seconds.
		GAServiceManager.getInstance().setDispatchPeriod(30);
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu();
			}

		});
		// The stored flag applies until the billing query started in onResume replaces it.
		hasPurchased = new PreferencesManager(this).getPurchasedState();
		mMessageBar = new MessageBar(this);
	}

	/**
	 * A new popup is built on each call, and its listeners are wired in onShow once the menu
	 * layout is inflated into root.
	 */
	protected void showMenu() {
		popupWindow = new BetterPopupWindow(findViewById(R.id.btn_menu)) {

			@Override
			protected void onShow() {
				// Users who have purchased don't see the buy-pro entry.
				if (hasPurchased) {
					root.findViewById(R.id.ll_buyprocontainer).setVisibility(
							View.GONE);
				}
				root.findViewById(R.id.tv_buypro).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
								// Confirming the dialog dismisses it and starts the billing
								// purchase flow.
								new GoProDialogBuilder(v.getContext())
										.setGoProOnClickListener(
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														launchPurchaseFlow();
													}
												}).build().show();
							}
						});
				root.findViewById(R.id.tv_preferenze).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
								startActivity(new Intent(v.getContext(),
										PreferenceActivity.class));
							}
						});
				root.findViewById(R.id.tv_ourapps).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								CrossPromotionDialogFragment promoFragment = new CrossPromotionDialogFragment();
								promoFragment.show(
										getSupportFragmentManager(),
										"crosspromotion");
								popupWindow.dismiss();
							}
						});
				root.findViewById(R.id.tv_rateapp).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
								// Opens the store listing through a market: URI. If no app handles
								// that URI, it falls back to the web listing.
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ getPackageName())));
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ getPackageName())));
								}
							}
						});
			}
		};
		popupWindow.setContentView(R.layout.layout_menu);
		popupWindow.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the action so the next onResume does not act on the same launch intent again, for
		// example by adding the widget timer a second time or repeating the restart.
		getIntent().setAction(Intent.ACTION_MAIN);
	}

	/**
	 * Appends a blank page carrying the current purchase flag and redraws the indicator so its dot
	 * count matches the pages.
	 */
	public TimerFragment addPage() {
		TimerFragment addedFragment = mAdapter.addPage();
		addedFragment.setPurchaseState(hasPurchased);
		mIndicator.invalidate();
		return addedFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The helper is kept across resumes and is created only when missing, for example after
		// onDestroy set it to null.
		if (mPlayStoreBillingHelper == null) {
			mPlayStoreBillingHelper = new BeautifulTimerIabHelper(this);
		}
		// If startSetup throws IllegalStateException, as IabHelper does when it is already set up,
		// the catch disposes the helper, builds a new one and runs the same setup and inventory
		// query.
		try {
			mPlayStoreBillingHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if (result.isSuccess()) {
								// Hooray, IAB is fully set up!
								MainActivity.this.mPlayStoreBillingHelper
										.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

											@Override
											public void onQueryInventoryFinished(
													IabResult result,
													Inventory inv) {
												Log.d("ANTANI",
														"message:"
																+ result.getMessage());
												Log.d("ANTANI",
														"response:"
																+ result.getResponse());
												// A failed query counts as not purchased; otherwise
												// the flag is whether the inventory holds the
												// proversion item. In both cases the result is
												// pushed to pages, preferences and the widget.
												if (result.isFailure()) {
													MainActivity.this.hasPurchased = false;
												} else {
													MainActivity.this.hasPurchased = inv
															.hasPurchase("proversion");
												}
												replicatePurchaseState();
											}
										});
							} else {
								Log.d("ANTANIB",
										"message:" + result.getMessage());
								Log.d("ANTANIB",
										"response:" + result.getResponse());
								// TODO: Handle problems
							}
						}
					});
		} catch (IllegalStateException e) {
			mPlayStoreBillingHelper.dispose();
			mPlayStoreBillingHelper = new BeautifulTimerIabHelper(this);
			mPlayStoreBillingHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if (result.isSuccess()) {
								// Hooray, IAB is fully set up!
								MainActivity.this.mPlayStoreBillingHelper
										.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

											@Override
											public void onQueryInventoryFinished(
													IabResult result,
													Inventory inv) {
												Log.d("ANTANI",
														"message:"
																+ result.getMessage());
												Log.d("ANTANI",
														"response:"
																+ result.getResponse());
												if (result.isFailure()) {
													MainActivity.this.hasPurchased = false;
												} else {
													MainActivity.this.hasPurchased = inv
															.hasPurchase("proversion");
												}
												replicatePurchaseState();
											}
										});
							} else {
								Log.d("ANTANIB",
										"message:" + result.getMessage());
								Log.d("ANTANIB",
										"response:" + result.getResponse());
								// TODO: Handle problems
							}
						}
					});
		}
		Log.d("ANTANI", "dopoStartSetup");
		// The restart action replaces this instance with a fresh one whose intent carries no
		// action, so the restart does not repeat.
		if (ACTION_RESTART.equals(getIntent().getAction())) {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		} else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent()
				.getAction())) {
			mGaTracker.sendEvent("intent", "ndef_discovered", "received", null);
			processNFCIntent(getIntent());
		} else if ("com.quavonex.androidtimer.GOTOTIMER".equals(getIntent().getAction())) {
			mGaTracker.sendEvent("intent", "gototimer", "received", null);
			// Selects the indicator page holding the notification's timer ID; -1 means no page has
			// that ID, and nothing moves. The first launch is handled in onServiceConnected
			// instead.
			final int adapterPosition = mAdapter
					._internalGetFragmentPositionByTimerId(getIntent()
							.getIntExtra("EXTRA_TIMERID", -1));
			if (adapterPosition != -1) {
				mPager.getCurrentItem();
				mIndicator.setCurrentItem(adapterPosition);
			}
		} else if ("com.quavonex.androidtimer.WIDGETSTARTTIMER".equals(getIntent().getAction())) {
			mGaTracker.sendEvent("intent", "widget", "startfromwidget", null);
			Timer tmp = Timer.fromJSON(getIntent().getStringExtra("EXTRA_TIMER"));
			// A widget-started timer begins running now, with zero elapsed time and its created and
			// started times set to the current milliseconds, also when saved from a paused timer.
			tmp.setElapsedTimeWhenInstanceCreated(0L);
			tmp.setInstanceCreatedTime(System.currentTimeMillis());
			tmp.setStartedWhen(System.currentTimeMillis());
			tmp.setPaused(false);
			tmp.setRunning(true);
			// With no pages, one is added and filled, and nothing follows. If the last page is
			// running, a page is appended and filled, then a blank one follows. Otherwise the last
			// page is filled and a blank one follows. Example: [A running] becomes [A, timer,
			// blank].
			boolean shouldAddPageAfter;
			if (mAdapter.getCount() == 0) {
				addPage();
				shouldAddPageAfter = false;
			} else {
				if (mAdapter.getItem(mAdapter.getCount() - 1).isRunning()) {
					addPage();
					shouldAddPageAfter = true;
				} else {
					shouldAddPageAfter = true;
				}
			}
			TimerFragment timerFragment = mAdapter.getItem(mAdapter.getCount() - 1);
			timerFragment.setTimer(tmp);
			timerFragment.updateViewsFromTimer();
			if (shouldAddPageAfter)
				addPage();
			// While bound, the timer gets ID -1 and goes straight to the service; otherwise it
			// waits for onServiceConnected.
			if (serviceInstance != null) {
				tmp.setID(-1);
				serviceInstance.addTimer(tmp);
			} else {
				timerToAddWhenServiceInstanceReconnects = tmp;
			}
		}
	}

	/**
	 * Stores the new intent so that the following onResume acts on it; otherwise getIntent would
	 * keep returning the earlier intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Reads the first record of the first NDEF message as a JSON timer, in the form setNfcMessage
	 * pushes. It places the timer with the same page rules as the widget path, but keeps the times
	 * and running state exactly as sent.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	void processNFCIntent(Intent intent) {
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		Gson gson = new Gson();
		Timer tmp = gson.fromJson(new String(msg.getRecords()[0].getPayload()),
				Timer.class);
		boolean shouldAddPageAfter;
		if (mAdapter.getCount() == 0) {
			addPage();
			shouldAddPageAfter = false;
		} else {
			if (mAdapter.getItem(mAdapter.getCount() - 1).isRunning()) {
				addPage();
				shouldAddPageAfter = true;
			} else {
				shouldAddPageAfter = true;
			}
		}
		TimerFragment timerFragment = mAdapter.getItem(mAdapter.getCount() - 1);
		timerFragment.setTimer(tmp);
		timerFragment.updateViewsFromTimer();
		if (shouldAddPageAfter)
			addPage();
		if (serviceInstance != null) {
			tmp.setID(-1);
			serviceInstance.addTimer(tmp);
		} else {
			timerToAddWhenServiceInstanceReconnects = tmp;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Each selection logs a view and refreshes the NFC payload for the page. It tells the
		// previous front page, if it still exists, that it left the front, then tells the new
		// page.
		mGaTracker.sendView("/timer/" + position);
		setNfcMessage(position);
		// The count check skips a previous position that no longer exists because pages were
		// removed.
		if (prevPos != Integer.MIN_VALUE && mAdapter.getCount() > prevPos) {
			mAdapter.getItem(prevPos).onFragmentBroughtToFront(false);
		}
		prevPos = position;
		mAdapter.getItem(position).onFragmentBroughtToFront(true);
	}

	/**
	 * On API 16 and later, with an NFC adapter present, sets the push message to the page's timer
	 * as UTF-8 JSON in a text record plus an application record. Unconfigured pages leave the
	 * earlier message in place.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setNfcMessage(int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mAdapter.getItem(position).isConfigured()) {
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				if (nfcAdapter != null) {
					Timer tmp = mAdapter.getItem(position).getTimer();
					Gson gson = new Gson();
					String payload = gson.toJson(tmp);
					byte[] data;
					try {
						data = payload.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						data = payload.getBytes();
					}
					NdefRecord record = new NdefRecord(
							NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
							new byte[0], data);
					nfcAdapter.setNdefPushMessage(new NdefMessage(record,
							NdefRecord
									.createApplicationRecord("com.quavonex.androidtimer")),
							this);
				}
			}
		}
	}

	@Override
	public void onTimerConfigured(TimerFragment timerFragment) {
		// A page that becomes configured while it is last, or that is not found (-1), gets a blank
		// page after it, so an empty page to fill always remains.
		int configuredTimerPosition = mAdapter
				._internalGetFragmentPosition(timerFragment);
		Log.d("onTimerConfigured", "asd" + timerFragment);
		Log.d("onTimerConfigured", "pos" + configuredTimerPosition);
		if (configuredTimerPosition + 1 == mAdapter.getCount()
				|| configuredTimerPosition == -1)
			addPage();
		// Only the visible page updates the NFC payload and may show the drag help toast. When the
		// toast manager returns a shown toast, a hand fragment is added over the container.
		if (mPager.getCurrentItem() == configuredTimerPosition) {
			setNfcMessage(configuredTimerPosition);
			Point displaySize = ToastBuilder.getDisplaySize(getWindowManager()
					.getDefaultDisplay());
			ToastManagers manager = new ToastManagers(this);
			Toast shownToast = manager.showHelpToast(this,
					HelpToasts.DRAG_YOUR_FINGER, ToastView.ArrowPosition.RIGHT, displaySize.x,
					displaySize.y / 3);
			if (shownToast != null) {
				FragmentTransaction fT = this.getSupportFragmentManager()
						.beginTransaction();
				HandFragment handFragment = new HandFragment();
				fT.add(R.id.rlcontainer, handFragment, "hand");
				fT.show(handFragment);
				fT.commit();
			}
		}
		// While bound, the service receives the timer and refreshes its notifications; otherwise
		// this call sends nothing.
		if (serviceInstance != null) {
			serviceInstance.addTimer(timerFragment.getTimer());
			serviceInstance.showNotificationsAsync();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hasBeenDestroyed = true;
		// Unbinding here pairs with bindService in onCreate; the started service keeps running.
		unbindService(mConnection);
		if (mPlayStoreBillingHelper != null) {
			try {
				mPlayStoreBillingHelper.dispose();
			} catch (Exception e) {
			}
		}
		mPlayStoreBillingHelper = null;
	}

	@Override
	public void launchPurchaseFlow() {
		// Starts the proversion purchase. Response 7 is treated like success, so an item already
		// owned still unlocks. The transaction price is in micros, so 1990000 equals 1.99.
		mPlayStoreBillingHelper.launchPurchaseFlow(this,
				"proversion", REQUEST_CODE_PURCHASE_PRO,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result,
							Purchase info) {
						// response 7: item already owned
						if (result.isSuccess()
								|| (result.isFailure() && result.getResponse() == 7)) {
							if (result.isSuccess()) {
								mGaTracker.sendEvent("purchase",
										"success",
										"new",
										199L);
								mGaTracker
										.sendTransaction(new Transaction.Builder(
												"proversion",
												1990000L)
												.setShippingCostInMicros(0L)
												.build());
							} else {
								mGaTracker.sendEvent("purchase",
										"success",
										"alreadyowned",
										0L);
							}
							new AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.thank_you)
									.setMessage(R.string.thank_you_message)
									.setPositiveButton(android.R.string.ok, null)
									.setCancelable(true).show();
							MainActivity.this.hasPurchased = true;
							replicatePurchaseState();

						} else {
							// handle error
							mGaTracker.sendEvent("purchase",
									"failure",
									"failure", 0L);
							// Any other failure clears the flag and pushes the cleared state out.
							MainActivity.this.hasPurchased = false;
							replicatePurchaseState();
						}
					}
				});
	}

	@Override
	public void onTimerUpdated(TimerFragment timerFragment) {
		// Sends the page's changed timer to the service and refreshes the NFC payload when that
		// page is visible; nothing happens while unbound.
		if (serviceInstance != null) {
			int pos = mAdapter._internalGetFragmentPosition(timerFragment);
			if (pos == mPager.getCurrentItem()) {
				Log.d("onTimerUpdated", "YEEEEE" + pos);
				setNfcMessage(pos);
			}
			serviceInstance.updateTimer(timerFragment.getTimer());
		}
	}

	@Override
	public void discardTimer(TimerFragment timerFragment) {
		if (serviceInstance != null) {
			final Timer toRemove = timerFragment.getTimer();
			// A timer with negative remaining time is removed silently. Any other timer is removed
			// and a message bar is shown, whose undo re-adds that same timer object.
			TimeManager.TimeInfo tInfo = new TimeManager(toRemove).update();
			if (tInfo.getRemainingTime() < 0) {
				serviceInstance.removeTimer(timerFragment.getTimer());
			} else {
				serviceInstance.removeTimer(timerFragment.getTimer());
				mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {

					@Override
					public void onMessageClick(Parcelable token) {
						serviceInstance.addTimer(toRemove);
					}
				});
				mMessageBar.show(getString(R.string.timer_discarded),
						getString(R.string.undo));
			}
		}
	}

	/**
	 * Removing the only page adds a blank one so the pager never ends up empty; the adapter and
	 * indicator are notified afterwards.
	 */
	private void removeFragment(int position) {
		mAdapter.removeItem(position, getSupportFragmentManager());
		if (position == 0 && mAdapter.getCount() == 0) {
			addPage();
		}
		mAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();

	}

	/**
	 * The last page is where the widget, NFC and observer paths write incoming timers.
	 */
	public TimerFragment getLastTimerFragment() {
		return mAdapter.getItem(mAdapter.getCount() - 1);
	}

	/**
	 * Switches to the fragment's page 500 ms later through a handler on the calling thread's
	 * looper; a fragment not in the adapter is ignored.
	 */
	public void changePageTo(TimerFragment fragment) {
		final int pos = mAdapter._internalGetFragmentPosition(fragment);
		if (pos != -1) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mIndicator.setCurrentItem(pos);
				}
			}, 500);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPresetsChanged(TimerFragment fragment) {
		// Flags changed data for backup, asks every other page to reload its presets, and on API
		// 11 and later tells all widget instances that their list data changed.
		BackupManager bm = new BackupManager(this);
		bm.dataChanged();
		int pos = mAdapter._internalGetFragmentPosition(fragment);
		if (pos != -1) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (i != pos) {
					TimerFragment tmp = mAdapter.getItem(i);
					tmp.callRefreshPresets();
				}
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int appWidgetIds[] = AppWidgetManager.getInstance(getApplication())
					.getAppWidgetIds(
							new ComponentName(getApplication(),
									WidgetProvider.class));
			AppWidgetManager.getInstance(getApplication())
					.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
		}
	}

	/**
	 * Pushes the flag to each page, stores it, and enables the widget provider only for
	 * purchasers. DONT_KILL_APP keeps the process alive while the component state changes.
	 */
	private void replicatePurchaseState() {
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			TimerFragment tmp = mAdapter.getItem(i);
			tmp.setPurchaseState(hasPurchased);
		}
		PreferencesManager pm = new PreferencesManager(this);
		pm.setPurchasedState(hasPurchased);
		PackageManager pManager = getApplicationContext().getPackageManager();
		pManager.setComponentEnabledSetting(new ComponentName(
				"com.quavonex.androidtimer",
				"com.quavonex.androidtimer.androidwidgetstuff.WidgetProvider"),
				(hasPurchased) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

	}

	/**
	 * onResume answers this action by finishing this instance and starting a new one.
	 */
	public static Intent getRestartIntent(Context ctx) {
		Intent toRet = new Intent(ctx, MainActivity.class);
		toRet.setAction(ACTION_RESTART);
		return toRet;
	}

	/**
	 * Opens the activity on the page for timerId. FLAG_UPDATE_CURRENT overwrites the extras of a
	 * matching pending intent, so distinct request IDs keep separate timer targets apart.
	 */
	public static PendingIntent createPendingIntentForNotification(Context ctx,
			int requestID, int timerId) {
		Intent tmp = new Intent(ctx, MainActivity.class);
		tmp.setAction("com.quavonex.androidtimer.GOTOTIMER");
		tmp.putExtra("EXTRA_TIMERID", timerId);
		tmp.setPackage(ctx.getPackageName());
		return PendingIntent.getActivity(ctx, requestID, tmp,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * No timer is set here; buildExtraStuffForWidgetNotification builds an intent holding only the
	 * EXTRA_TIMER JSON, which onResume reads back with Timer.fromJSON.
	 */
	public static PendingIntent createPendingIntentForWidgetStartTimer(
			Context ctx, int requestID) {
		Intent tmp = new Intent(ctx, MainActivity.class);
		tmp.setAction("com.quavonex.androidtimer.WIDGETSTARTTIMER");
		tmp.setPackage(ctx.getPackageName());
		return PendingIntent.getActivity(ctx, requestID, tmp,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static Intent buildExtraStuffForWidgetNotification(Timer timer) {
		Intent toRet = new Intent();
		toRet.putExtra("EXTRA_TIMER", timer.toJSON());
		return toRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first. The cross-promotion dialog's resolution request
		// goes to that dialog, but only while it is attached.
		if (!mPlayStoreBillingHelper.handleActivityResult(requestCode,
				resultCode, data)) {
			CrossPromotionDialogFragment promoFragment = (CrossPromotionDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("crosspromotion");
			if (promoFragment != null) {
				// While the dialog is attached, only its resolution request code goes to it; other
				// codes get the default handling.
				if (requestCode == CrossPromotionDialogFragment.REQUEST_CODE_RESOLVE_ERR) {
					promoFragment.onActivityResult(requestCode, resultCode,
							data);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}

		}
	}

}
