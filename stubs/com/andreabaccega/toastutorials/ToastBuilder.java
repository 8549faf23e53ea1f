// Stand-in for the pointer-toast builder (com.andreabaccega.toastutorials.ToastBuilder). It is not
// the real library: each method returns a Toast, not yet shown, whose view is a ToastView placed
// so that its arrow points at the given point or view.
package com.andreabaccega.toastutorials;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ToastBuilder {

	/** The display size in pixels. */
	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * A toast whose arrow, on the side given, points at x, y in screen pixels. For example, with
	 * TOP the toast hangs below the point, centered on x.
	 */
	public static Toast xYpointerToast(Context context, ToastView.ArrowPosition arrowPosition, int x,
			int y, String text) {
		ToastView toastView = new ToastView(context, arrowPosition, text);
		toastView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = toastView.getMeasuredWidth();
		int height = toastView.getMeasuredHeight();

		int left;
		int top;
		switch (arrowPosition) {
		case TOP:
			left = x - width / 2;
			top = y;
			break;
		case BOTTOM:
			left = x - width / 2;
			top = y - height;
			break;
		case LEFT:
			left = x;
			top = y - height / 2;
			break;
		default:
			left = x - width;
			top = y - height / 2;
			break;
		}

		Toast toast = new Toast(context);
		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, Math.max(0, left), Math.max(0, top));
		return toast;
	}

	/** A toast left of the view, its arrow on the right pointing at the view. */
	public static Toast rightPointerToast(Context context, View view, String text) {
		return pointerToast(context, ToastView.ArrowPosition.RIGHT, view, text);
	}

	/** A toast right of the view, its arrow on the left pointing at the view. */
	public static Toast leftPointerToast(Context context, View view, String text) {
		return pointerToast(context, ToastView.ArrowPosition.LEFT, view, text);
	}

	/** A toast above the view, its arrow at the bottom pointing at the view. */
	public static Toast bottomPointerToast(Context context, View view, String text) {
		return pointerToast(context, ToastView.ArrowPosition.BOTTOM, view, text);
	}

	/** A toast beside the view on the side opposite the arrow, the arrow at the view's edge. */
	static Toast pointerToast(Context context, ToastView.ArrowPosition arrowPosition, View view,
			String text) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int centerX = location[0] + view.getWidth() / 2;
		int centerY = location[1] + view.getHeight() / 2;
		switch (arrowPosition) {
		case TOP:
			return xYpointerToast(context, arrowPosition, centerX, location[1] + view.getHeight(), text);
		case BOTTOM:
			return xYpointerToast(context, arrowPosition, centerX, location[1], text);
		case LEFT:
			return xYpointerToast(context, arrowPosition, location[0] + view.getWidth(), centerY, text);
		default:
			return xYpointerToast(context, arrowPosition, location[0], centerY, text);
		}
	}
}
