/*
 * A LinearLayout that turns its second child on and off through visibility. Taps on the first
 * child toggle it, and quickShowButtons opens it briefly. Whether the ribbon is open is read from
 * the child's visibility, and no separate flag is kept. Every open and close cancels the pending
 * timed close, so only the latest request counts.
 */
package com.quavonex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical ribbon whose first child is a handle and whose second child is the content (the
 * plus buttons and the preset list). A tap on the handle opens or closes the content; it starts
 * closed.
 */
public class DownRibbon extends LinearLayout {

	// how long quickShowButtons keeps the ribbon open
	private static final long QUICK_SHOW_DURATION = 1500;

	/**
	 * One shared instance, so that removeCallbacks can cancel exactly the close that
	 * quickShowButtons posted.
	 */
	private final Runnable mCloseRunnable = new Runnable() {

		@Override
		public void run() {
			doClose();
		}
	};

	public DownRibbon(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must give exactly this order, handle first and content second; with fewer
		// than two children these calls throw.
		getChildAt(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOpen()) {
					doClose();
				} else {
					doOpen();
				}
			}
		});
		// Hidden with GONE rather than INVISIBLE, so the closed ribbon takes up only the handle's
		// height.
		getChildAt(1).setVisibility(View.GONE);
	}

	private boolean isOpen() {
		return getChildAt(1).getVisibility() == View.VISIBLE;
	}

	private void doOpen() {
		// A close still pending from quickShowButtons must not shut a ribbon the user opened.
		removeCallbacks(mCloseRunnable);
		getChildAt(1).setVisibility(View.VISIBLE);
	}

	public void doClose() {
		// Cancels a pending timed close, so the runnable never fires on an already closed ribbon.
		removeCallbacks(mCloseRunnable);
		getChildAt(1).setVisibility(View.GONE);
	}

	/**
	 * Opens the ribbon and closes it again shortly after, so the user sees the buttons are there.
	 */
	public void quickShowButtons() {
		doOpen();
		// With QUICK_SHOW_DURATION at 1500 the content hides 1.5 s later, unless a tap on the
		// handle opens or closes the ribbon first.
		postDelayed(mCloseRunnable, QUICK_SHOW_DURATION);
	}
}
