/*
 * Draws one fixed line of text in the thin font, centred in the section at the largest size that
 * fits. Layout happens once, on the first draw: calculateRects searches sizes through
 * applyTextSize and leaves the fitted size on boldPaint and the centred box in containingBound.
 * Subclasses supply the click handling that the interface requires.
 */
package com.quavonex.linescircularprogressmanagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quavonex.androidtimer.RectHelper;
import com.quavonex.widget.LinesCircularProgressBar;

public abstract class StartupBottomSectionManager
                                implements LinesCircularProgressBar.ISectionDrawer, LinesCircularProgressBar.ISectionClickHandler {
    private Rect containingBound = new Rect();
    /**
     * -1 means the layout is not yet done; once set, later draws reuse the layout even if the
     * bounds change.
     */
    private float curTextSize = -1;
    private String bottomString;
    final Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StartupBottomSectionManager(Context c){
        boldPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf"));
        boldPaint.setColor(Color.WHITE);
        boldPaint.setTextAlign(Paint.Align.CENTER);
        bottomString = "";
    }

    private void calculateRects(Rect restrictionBounds) {
        // binary search for the largest text size that still fits restrictionBounds
        float minTextSize = 1.5f;
        float maxTextSize = 1000f;
        float maxPrecision = 1f;
        float testSize = minTextSize;
        // The size doubles from 1.5 until one overflows the bounds, then bisects until the largest
        // fitting and smallest overflowing sizes are within 1 of each other.
        while (true) {
            applyTextSize(testSize);

            RectHelper.translateTo(containingBound, restrictionBounds.left, restrictionBounds.top);

            if (!restrictionBounds.contains(containingBound)) {
                maxTextSize = testSize;
                testSize = (minTextSize + maxTextSize) / 2f;
            } else {
                if (maxTextSize == 1000f) {
                    minTextSize = testSize;
                    testSize *= 2f;
                } else {
                    minTextSize = testSize;
                    testSize = (minTextSize + maxTextSize) / 2f;
                }
            }

            if ((maxTextSize - minTextSize) <= maxPrecision) {
                break;
            }
        }

        curTextSize = minTextSize;
        // The chosen size is measured again, since the last loop pass may have left a rejected
        // size on boldPaint.
        applyTextSize(curTextSize);

        RectHelper.translateRect(containingBound,
                restrictionBounds.left - containingBound.left,
                restrictionBounds.top - containingBound.top);

        RectHelper.translateTo(containingBound,
                restrictionBounds.centerX() - containingBound.width() / 2,
                restrictionBounds.centerY() - containingBound.height() / 2);
    }

    private void applyTextSize(float textSize) {
        boldPaint.setTextSize(textSize);
        boldPaint.getTextBounds(
                bottomString,
                0, bottomString.length(),
                containingBound);
        // getTextBounds reports the box relative to the baseline, so the box is moved to the
        // origin before it is placed.
        RectHelper.topLeftToOrigin(containingBound);
    }


    @Override
    public void draw(Canvas canvas, Rect bounds) {
        if (curTextSize == -1) {
            calculateRects(bounds);
        }

        // CENTER alignment puts the text's middle on the bounds' centre, and the fitted box's
        // bottom is the baseline.
        canvas.drawText(
                bottomString,
                bounds.centerX(),
                containingBound.bottom,
                boldPaint);
    }
}
