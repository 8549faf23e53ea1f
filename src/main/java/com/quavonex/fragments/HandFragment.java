/*
 * Plays a one-shot animated hand over the screen and then removes the fragment. onCreateView only
 * inflates the view. onActivityCreated reads the display size to place the hand, starts the
 * animator set, and posts a removal transaction that runs 3500 ms later.
 */
package com.quavonex.fragments;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andreabaccega.toastutorials.ToastBuilder;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.quavonex.androidtimer.R;

public class HandFragment extends Fragment {

	private View mView;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.handy, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Point displaySize = ToastBuilder.getDisplaySize(getActivity()
				.getWindowManager().getDefaultDisplay());
		final float alphaIn = 1.f;
		final float alphaOut = .0f;
		// The hand stops a quarter of the way across; for example, a width of 1080 gives xIn =
		// 270.
		final float xIn = displaySize.x * .25f;
		// Integer division happens before the float conversion; for example, a height of 1920
		// gives yEnd = 640.
		final float yEnd = displaySize.y / 3;

		// animate hand
		ObjectAnimator fadeIn = ObjectAnimator
				.ofFloat(getView(), "alpha", alphaOut, alphaIn).setDuration(500);
		// Duration 0 places the hand 50 px in from the right edge at once, before any visible
		// motion.
		ObjectAnimator setXOffScreen = ObjectAnimator.ofFloat(getView(), "x",
				displaySize.x - 50).setDuration(0);
		ObjectAnimator setYStill = ObjectAnimator.ofFloat(getView(), "y", yEnd)
				.setDuration(0);
		ObjectAnimator moveIn = ObjectAnimator
				.ofFloat(getView(), "x", xIn).setDuration(1000);
		moveIn.setStartDelay(1000);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getView(), "alpha",
				alphaOut).setDuration(500);
		fadeOut.setStartDelay(2500);
		AnimatorSet as = new AnimatorSet();
		// Both before() calls hang off the first group, which lasts 500 ms because the longest
		// member is fadeIn. moveIn therefore runs from 500 + 1000 = 1500 ms to 2500 ms, and
		// fadeOut from 500 + 2500 = 3000 ms to 3500 ms.
		as.play(setXOffScreen).with(setYStill).with(fadeIn).before(moveIn)
				.before(fadeOut);
		as.start();

		Handler handler = new Handler();
		Runnable removeView = new Runnable() {

			@Override
			public void run() {
				// Any exception from the removal, for example when the fragment is no longer
				// attached at that point, is printed and ignored.
				try {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.remove(HandFragment.this);
					transaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Removed when the fade-out, 3000 to 3500 ms, has ended.
		handler.postDelayed(removeView, 3500);
	}

}
