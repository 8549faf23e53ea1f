// Stand-in for the Google+ +1 button (com.google.android.gms.plus.PlusOneButton). It is not the
// real library: a Button showing "+1" that, once initialized, hands its listener an ACTION_VIEW
// intent for the url on each click. It counts no +1s.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	/** Clicks from now on call the listener with an ACTION_VIEW intent for the url. */
	public void initialize(PlusClient plusClient, final String url,
			final OnPlusOneClickListener onPlusOneClickListener) {
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPlusOneClickListener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}
}
