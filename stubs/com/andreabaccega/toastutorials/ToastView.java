// Stand-in for the pointer-toast view (com.andreabaccega.toastutorials.ToastView). It is not the
// real library: a LinearLayout built in code with the text and an arrow glyph on the given side.
package com.andreabaccega.toastutorials;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToastView extends LinearLayout {

	/** The side of the toast that carries the arrow, which points at the target. */
	public enum ArrowPosition {
		TOP, BOTTOM, LEFT, RIGHT
	}

	private static final int BACKGROUND_COLOR = 0xE0303030;

	public ToastView(Context context, ArrowPosition arrowPosition, String text) {
		super(context);
		setOrientation(arrowPosition == ArrowPosition.TOP || arrowPosition == ArrowPosition.BOTTOM
				? VERTICAL : HORIZONTAL);
		setGravity(Gravity.CENTER);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(BACKGROUND_COLOR);
		textView.setPadding(padding, padding, padding, padding);

		TextView arrowView = new TextView(context);
		arrowView.setTextColor(BACKGROUND_COLOR);
		switch (arrowPosition) {
		case TOP:
			arrowView.setText("\u25B2");
			break;
		case BOTTOM:
			arrowView.setText("\u25BC");
			break;
		case LEFT:
			arrowView.setText("\u25C0");
			break;
		default:
			arrowView.setText("\u25B6");
			break;
		}

		// The arrow comes first when it is on the top or left side.
		if (arrowPosition == ArrowPosition.TOP || arrowPosition == ArrowPosition.LEFT) {
			addView(arrowView);
			addView(textView);
		} else {
			addView(textView);
			addView(arrowView);
		}
	}
}
