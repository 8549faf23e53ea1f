// Stand-in for the MessageBar library (net.simonvt.messagebar.MessageBar). It is not the real
// library: a bar built in code over the bottom of the activity's content, with a message and an
// action button. It hides itself after a few seconds; a tap on the action calls the listener and
// hides the bar. It uses no resources (net.simonvt.messagebar.R is left alone).
package net.simonvt.messagebar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageBar {

	/** How long a shown message stays, in milliseconds. */
	private static final long HIDE_DELAY = 5000;

	private final LinearLayout mContainer;
	private final TextView mTextView;
	private final Button mButton;
	private OnMessageClickListener mClickListener;

	private final Runnable mHideRunnable = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};

	/** Adds the bar, hidden, over the bottom of the activity's content view. */
	public MessageBar(Activity activity) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				activity.getResources().getDisplayMetrics());

		mContainer = new LinearLayout(activity);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER_VERTICAL);
		mContainer.setBackgroundColor(0xE0202020);
		mContainer.setPadding(padding, padding, padding, padding);
		// Taps on the bar do not reach the views under it.
		mContainer.setClickable(true);
		mContainer.setVisibility(View.GONE);

		mTextView = new TextView(activity);
		mTextView.setTextColor(Color.WHITE);
		mContainer.addView(mTextView, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		mButton = new Button(activity);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
				if (mClickListener != null) {
					// The token is always null here because show takes none, while the library
					// passes on the token given to its show.
					mClickListener.onMessageClick(null);
				}
			}
		});
		mContainer.addView(mButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Shows the message with an action button, replacing any message on show. */
	public void show(String message, String actionMessage) {
		// A new message replaces the one on show at once and restarts the delay, while the library
		// queues messages and shows them one after another.
		mTextView.setText(message);
		mButton.setText(actionMessage);
		mContainer.removeCallbacks(mHideRunnable);
		mContainer.setVisibility(View.VISIBLE);
		mContainer.bringToFront();
		mContainer.postDelayed(mHideRunnable, HIDE_DELAY);
	}

	public void setOnClickListener(OnMessageClickListener listener) {
		mClickListener = listener;
	}

	private void hide() {
		mContainer.removeCallbacks(mHideRunnable);
		mContainer.setVisibility(View.GONE);
	}

	public interface OnMessageClickListener {
		void onMessageClick(Parcelable token);
	}
}
