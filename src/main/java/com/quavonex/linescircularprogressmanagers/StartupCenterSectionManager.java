/*
 * Draws the fixed placeholder "00:00" in the bold font, centred in the section at the largest size
 * that fits. The first draw runs calculateRects, which sizes the text with applyTextSize and
 * leaves the size on boldPaint and the centred box in containingBound. Every later draw reuses
 * that layout. Subclasses supply the click handling that the interface requires.
 */
package com.quavonex.linescircularprogressmanagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quavonex.androidtimer.RectHelper;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.widget.LinesCircularProgressBar;

public abstract class StartupCenterSectionManager
                        implements LinesCircularProgressBar.ISectionDrawer, LinesCircularProgressBar.ISectionClickHandler {
    private Rect containingBound = new Rect();
    /**
     * -1 marks that no layout has been done; it is set only once, so a later change of bounds is
     * not fitted again.
     */
    private float curTextSize = -1;
    private String centerString;

    final Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StartupCenterSectionManager(Context c) {
        boldPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Bold.ttf"));
        boldPaint.setColor(Color.WHITE);
        boldPaint.setTextAlign(Paint.Align.CENTER);
        centerString = "00:00";
    }

    private void calculateRects(Rect restrictionBounds) {
        // binary search for the largest text size that still fits restrictionBounds
        float minTextSize = 1.5f;
        float maxTextSize = 1000f;
        float maxPrecision = 1f;
        float testSize = minTextSize;
        // Example: the sizes 1.5, 3, 6, ... fit until, say, 96 overflows; then 72, 60, ... are
        // tried, bisecting until the fitting and overflowing limits are within 1 and the larger
        // fitting size is kept.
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
        // The chosen size is measured again, because the loop may have ended with a larger,
        // rejected size still on boldPaint.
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
                centerString,
                0, centerString.length(),
                containingBound);
        RectHelper.topLeftToOrigin(containingBound);
    }

    private TimeManager mTimeManager = null;

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        if (curTextSize == -1) {
            calculateRects(bounds);
        }

        // With CENTER alignment, x is the bounds' centre; the centred box's bottom gives the
        // baseline.
        canvas.drawText(
                centerString,
                bounds.centerX(),
                containingBound.bottom,
                boldPaint);
    }
}
