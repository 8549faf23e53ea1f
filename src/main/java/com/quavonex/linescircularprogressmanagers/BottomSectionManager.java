/*
 * Draws the elapsed time as one centred line, "mm:ss", or "hh:mm:ss" once hours are above zero, at
 * the largest text size that fits the section bounds. The widget calls draw(Canvas, Rect), which
 * fills the reused tInfo from the attached TimeManager and passes the figures to the formatting
 * draw. That method lays out through calculateRects, which searches text sizes with applyTextSize.
 * Both methods write the shared lightPaint size and the lightBounds and containingBound
 * rectangles, and the final canvas.drawText reads them.
 */
package com.quavonex.linescircularprogressmanagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quavonex.androidtimer.RectHelper;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.widget.LinesCircularProgressBar;

public class BottomSectionManager implements LinesCircularProgressBar.ISectionDrawer {
    private final Paint lightPaint;
    private float curTextSize;
    /**
     * A run of zeroes as long as the shown string is measured, so the fitted box depends only on
     * the string's length and not on which digits it holds; the shown string must be no longer
     * than this.
     */
    private final String zeroes = "000000000000000000000000000000000";

    private Rect containingBound = new Rect();
    private Rect lightBounds = new Rect();
    private int lastLength = -1;

    public BottomSectionManager(Context c, int bottomSectionTextColorID) {
        int bottomSectionTextColor = c.getResources().getColor(bottomSectionTextColorID);

        lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf"));
        lightPaint.setColor(bottomSectionTextColor);
        lightPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void draw(Canvas canvas,
                        Rect bounds,
                        int hours, int minutes, int seconds, int percentageCompleted) {

        String lightStr;

        // Example: 1 h 2 min 3 s gives "01:02:03" (8 characters), and 0 h 59 min 7 s gives "59:07"
        // (5 characters).
        if (hours > 0) {
            lightStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            lightStr = String.format("%02d:%02d", minutes, seconds);
        }

        if (lastLength == -1
                || lastLength != lightStr.length()) {
            calculateRects(lightStr, bounds);
        }

        // With CENTER alignment, x is the box's centre and the box's bottom serves as the
        // baseline.
        canvas.drawText(
                lightStr,
                lightBounds.centerX(),
                lightBounds.bottom, lightPaint);

    }

    private void calculateRects(String lightStr, Rect restrictionBounds) {
        // binary search for the largest text size that still fits restrictionBounds
        float minTextSize = 1.5f;
        float maxTextSize = 1000f;
        float maxPrecision = 1f;
        float testSize = minTextSize;
        // While maxTextSize is still 1000 the size doubles from 1.5 (3, 6, 12, ...); the first
        // size that overflows becomes the upper limit and later steps bisect, e.g. fits at 48 but
        // not 96 gives 72 next; the loop ends once the limits are within 1 apart.
        while (true) {
            applyTextSize(testSize, lightStr);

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
        // The last loop pass may have left a rejected size on lightPaint, so the chosen size is
        // measured again.
        applyTextSize(curTextSize, lightStr);

        RectHelper.translateRect(containingBound,
                restrictionBounds.left - containingBound.left,
                restrictionBounds.top - containingBound.top);

        RectHelper.translateTo(containingBound,
                restrictionBounds.centerX() - containingBound.width() / 2,
                restrictionBounds.centerY() - containingBound.height() / 2);

        RectHelper.translateTo(lightBounds,
                containingBound.left,
                containingBound.top);

    }

    private void applyTextSize(float textSize, String lightStr) {
        lightPaint.setTextSize(textSize);
        // getTextBounds gives a box relative to the baseline; after it is moved to the origin,
        // containingBound takes its width and height.
        lightPaint.getTextBounds(zeroes, 0, lightStr.length(), lightBounds);
        RectHelper.topLeftToOrigin(lightBounds);

        containingBound.top = 0;
        containingBound.left = 0;
        containingBound.right = lightBounds.width();
        containingBound.bottom = lightBounds.height();
    }

    private TimeManager mTimeManager = null;

    public TimeManager getTimeManager() {
        return mTimeManager;
    }

    public void setTimeManager(TimeManager mTimeManager) {
        this.mTimeManager = mTimeManager;
    }

    TimeManager.TimeInfo tInfo = new TimeManager.TimeInfo();

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        // Nothing is drawn until a TimeManager is set and reports itself configured.
        if (mTimeManager != null && mTimeManager.isConfigured()) {
            mTimeManager.update(tInfo);
            // Minutes and seconds are reduced modulo 60, hours pass through as returned, and the
            // progress fraction becomes a whole percentage, e.g. 0.257 gives 25.
            draw(canvas, bounds, tInfo.getElapsedHours(), tInfo.getElapsedMinutes() % 60, tInfo.getElapsedSeconds() % 60, (int) (tInfo.getProgressPercentage() * 100.0));
        }
    }
}
