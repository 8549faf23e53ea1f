/*
 * Draws a settable text label in the thin font, centred in the section at the largest size that
 * fits. setLabel clears curTextSize, so the next draw fits the new label again through
 * calculateRects. calculateRects searches sizes with applyTextSize, which also records how far the
 * glyphs reach below the baseline, and then centres lightBounds. draw uses that box and descent to
 * place the baseline.
 */
package com.quavonex.linescircularprogressmanagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quavonex.androidtimer.RectHelper;
import com.quavonex.widget.LinesCircularProgressBar;

public class TopSectionManager implements LinesCircularProgressBar.ISectionDrawer, LinesCircularProgressBar.ISectionClickHandler {
    private final Paint lightPaint;
    private Rect lightBounds = new Rect();
    // How far the label's glyphs reach below the baseline at the fitted size.
    private int labelDescent;
    private float curTextSize = -1;

    private String label = "";

    public void setLabel(String l) {
        label = l;
        // Resetting to -1 makes the next draw fit the new text to the bounds.
        curTextSize = -1;
    }

    public TopSectionManager(Context c, int topSectionTextColorID) {
        int topSectionTextColor = c.getResources().getColor(topSectionTextColorID);

        lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightPaint.setTextAlign(Paint.Align.CENTER);
        lightPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf"));
        lightPaint.setColor(topSectionTextColor);
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        // Layout runs only while curTextSize is -1, that is on the first draw or after setLabel.
        if (curTextSize == -1) {
            calculateRects(bounds);
        }

        // The box's bottom lies at the glyphs' lowest point, so subtracting the descent puts the
        // baseline where the label fits inside the box, e.g. a bottom of 80 with a descent of 6
        // draws at 74.
        canvas.drawText(
                label,
                lightBounds.centerX(),
                lightBounds.bottom - labelDescent, lightPaint);
    }

    private void calculateRects(Rect restrictionBounds) {
        // binary search for the largest text size that still fits restrictionBounds
        float minTextSize = 1.5f;
        float maxTextSize = 1000f;
        float maxPrecision = 1f;
        float testSize = minTextSize;
        // The size doubles from 1.5 until the label overflows, then bisects until the limits are
        // within 1 apart; minTextSize keeps the largest size that fitted.
        while (true) {
            applyTextSize(testSize);

            RectHelper.translateTo(lightBounds, restrictionBounds.left, restrictionBounds.top);

            if (!restrictionBounds.contains(lightBounds)) {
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
        // The chosen size is measured again, because the last loop pass may have left a rejected
        // size and descent behind.
        applyTextSize(curTextSize);

        // First aligns the fitted box to the bounds' top-left, then centres it; lightBounds then
        // gives the draw position, with the baseline labelDescent above its bottom.
        RectHelper.translateRect(lightBounds, restrictionBounds.left - lightBounds.left, restrictionBounds.top - lightBounds.top);
        RectHelper.translateTo(lightBounds,
                restrictionBounds.centerX() - lightBounds.width() / 2,
                restrictionBounds.centerY() - lightBounds.height() / 2);
    }

    private void applyTextSize(float textSize) {
        lightPaint.setTextSize(textSize);
        lightPaint.getTextBounds(label, 0, label.length(), lightBounds);
        // The descent must be read before the box is moved to the origin, since the
        // baseline-relative bottom is lost after that.
        labelDescent = lightBounds.bottom;
        RectHelper.topLeftToOrigin(lightBounds);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void onClick(LinesCircularProgressBar instance, Context ctx) {

    }
}
