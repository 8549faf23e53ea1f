/*
 * Static wrappers over Rect's own offset and set methods. They change the given Rect in place and
 * never allocate.
 */
package com.quavonex.androidtimer;

import android.graphics.Rect;

/**
 * Small in-place moves on a Rect, used by the section managers while they fit their text.
 */
public class RectHelper {

	/**
	 * Moves the rect so that its left/top land on x/y, keeping its size.
	 */
	public static void translateTo(Rect r, int x, int y) {
		r.offsetTo(x, y);
	}

	/**
	 * Moves the rect by dx/dy.
	 */
	public static void translateRect(Rect r, int dx, int dy) {
		r.offset(dx, dy);
	}

	/**
	 * Moves the rect so that its left/top are 0, keeping its size.
	 */
	public static void topLeftToOrigin(Rect r) {
		r.offsetTo(0, 0);
	}

	/**
	 * Makes the rect empty at the origin.
	 */
	public static void toSize0AndOrigin(Rect r) {
		r.set(0, 0, 0, 0);
	}

	/**
	 * The second argument is overwritten; from is left untouched.
	 */
	public static void copy(Rect from, Rect to) {
		to.set(from);
	}
}
