/*
 * Wraps a PopupWindow that wraps its content and opens below the anchor view. The order of calls
 * is setContentView, then show; show runs the onShow hook before the window appears. dismiss
 * closes the window, and show can open it again later.
 */
package com.quavonex.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window shown as a drop-down below its anchor. Subclasses wire the inflated content in
 * onShow(), which show() calls just before the popup appears. A tap outside closes it.
 */
public class BetterPopupWindow {

	protected final View anchor;
	/**
	 * Created once in the constructor and reused for every show.
	 */
	protected final PopupWindow window;
	// the inflated content, set by setContentView
	protected View root;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		// This constructor gives the window the theme's popup background, which it needs to
		// close on an outside tap.
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focus makes the popup take key events such as Back, so Back closes it before it reaches
		// the activity.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void setContentView(int layoutResId) {
		// Inflating with a null parent drops the layout root's own layout params, so the window's
		// wrap-content size decides the popup size.
		root = LayoutInflater.from(anchor.getContext()).inflate(layoutResId, null);
		window.setContentView(root);
	}

	/**
	 * Called by show() before the popup appears, once root is set.
	 */
	protected void onShow() {
	}

	public void show() {
		// onShow runs before the window is shown, so a subclass can bind views in root before the
		// user sees them; root is null if setContentView was never called.
		onShow();
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
