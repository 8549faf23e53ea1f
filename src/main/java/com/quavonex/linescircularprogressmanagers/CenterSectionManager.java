/*
 * Draws the remaining time as up to three digit groups, hours and minutes in a bold paint and
 * seconds in a thin one, each followed by a small raised unit letter. It switches to red with a
 * leading "+" when the remaining seconds go negative. draw(Canvas, Rect) pulls figures from the
 * TimeManager into tInfo and calls the formatting draw, which re-runs calculateRects only when the
 * bounds size or any group's length changes. calculateRects searches for a text size through
 * applyTextSize, then places the six rectangles that drawing reads. The alpha and textColor fields
 * are driven by property animators through their setters, and the new values reach the paints on
 * the next draw.
 */
package com.quavonex.linescircularprogressmanagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quavonex.androidtimer.RectHelper;
import com.quavonex.androidtimer.TimeManager;
import com.quavonex.widget.LinesCircularProgressBar;

public class CenterSectionManager implements LinesCircularProgressBar.ISectionDrawer {
    private Rect containingBound = new Rect();
    private float curTextSize = -1;
    /**
     * Holds "width-height-hoursLen-minutesLen-secondsLen" from the last layout, e.g.
     * "300-120-0-2-2"; going from 59:59 down to "1" hour, or gaining a "+", changes it and forces
     * a new layout.
     */
    private String lastValueHashString = null;

    /**
     * Each group is measured as this many zeroes, so the layout depends on the group lengths only;
     * a group must be no longer than this string.
     */
    String zeroes = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    private Rect hoursBounds = new Rect();
    private Rect minutesBounds = new Rect();
    private Rect secondsBounds = new Rect();

    private Rect tmpRect = new Rect();

    private Rect hBounds = new Rect();
    private Rect mBounds = new Rect();
    private Rect sBounds = new Rect();

    private int alpha = 255;

    /**
     * The pulsing animator finds this setter by the property name "alpha", so its name and int
     * parameter must stay as they are.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    private int textColor;

    /**
     * The colour animator finds this setter by the property name "textColor".
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    private ValueAnimator textAlphaAnimator;
    private ValueAnimator textColorAnimator;

    public void draw(Canvas canvas,
                            boolean runningReverseMode,
                            int hours, int minutes, int seconds, Rect restrictionBounds) {

        String hoursStr = "";
        String minutesStr = "";
        String secondsStr = "";

        // Hours appear only when above zero, minutes when hours or minutes are above zero, and
        // seconds always. In reverse mode the "+" goes on the first group shown, e.g. 0 h 5 min 3
        // s gives "+05" and "03".
        if (hours > 0) {
            if (runningReverseMode) {
                hoursStr = "+" + Integer.toString(hours);
            } else {
                hoursStr = Integer.toString(hours);
            }
        }

        if (hours > 0 || minutes > 0) {
            if (hoursStr.equals("") && runningReverseMode) {
                minutesStr = String.format("+%02d", minutes);
            } else {
                minutesStr = String.format("%02d", minutes);
            }

        }

        if (minutesStr.equals("") && runningReverseMode) {
            secondsStr = String.format("+%02d", seconds);
        } else {
            secondsStr = String.format("%02d", seconds);
        }

        if (lastValueHashString == null
                || !lastValueHashString.equals(String.format("%d-%d-%d-%d-%d",
                restrictionBounds.width(),
                restrictionBounds.height(),
                hoursStr.length(),
                minutesStr.length(),
                secondsStr.length()))) {
            calculateRects(hoursStr, minutesStr, secondsStr, restrictionBounds);
            lastValueHashString = String.format("%d-%d-%d-%d-%d",
                    restrictionBounds.width(),
                    restrictionBounds.height(),
                    hoursStr.length(),
                    minutesStr.length(),
                    secondsStr.length());
        }

        // The alpha is set after the colour, since setColor also replaces the paint's alpha with
        // the colour's own.
        if (runningReverseMode) {
            boldPaint.setColor(Color.RED);
            lightPaint.setColor(Color.RED);
        } else {
            boldPaint.setColor(textColor);
            lightPaint.setColor(textColor);
        }

        boldPaint.setAlpha(alpha);
        lightPaint.setAlpha(alpha);

        canvas.drawText(
                hoursStr,
                hoursBounds.left,
                hoursBounds.bottom,
                boldPaint);

        canvas.drawText(
                minutesStr,
                minutesBounds.left,
                minutesBounds.bottom,
                boldPaint);

        canvas.drawText(
                secondsStr,
                secondsBounds.left,
                secondsBounds.bottom,
                lightPaint);

        // The unit letters reuse boldPaint at a fifth of the fitted size, and are drawn at each
        // unit box's bottom, which sits on the top edge of its digits.
        boldPaint.setTextSize(curTextSize * 0.2f);

        if (!hoursStr.equals("")) {
            canvas.drawText(
                    "H",
                    hBounds.left,
                    hBounds.bottom,
                    boldPaint);
        }

        if (!minutesStr.equals("")) {
            canvas.drawText(
                    "M",
                    mBounds.left,
                    mBounds.bottom,
                    boldPaint);
        }

        canvas.drawText(
                "S",
                sBounds.left,
                sBounds.bottom,
                boldPaint);

        // Restoring the size matters because layout is not redone while the key is unchanged, so
        // the next frame's digits rely on this value.
        boldPaint.setTextSize(curTextSize);

    }

    private void calculateRects(String hoursStr, String minutesStr, String secondsStr, Rect restrictionBounds) {
        // binary search for the largest text size that still fits restrictionBounds
        float minTextSize = 1.5f;
        float maxTextSize = 1000f;
        float maxPrecision = 1f;
        float testSize = minTextSize;
        // The size doubles from 1.5 until one overflows, then bisects between the largest fitting
        // and smallest overflowing size until they are within 1; minTextSize ends as the largest
        // size seen to fit.
        while (true) {
            applyTextSize(testSize, hoursStr, minutesStr, secondsStr);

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
        // The chosen size is measured again, because the last loop pass may have left a rejected
        // size and offsets behind.
        applyTextSize(curTextSize, hoursStr, minutesStr, secondsStr);

        // Centred on restrictionBounds both ways.
        RectHelper.translateTo(containingBound,
                restrictionBounds.centerX() - containingBound.width() / 2,
                restrictionBounds.centerY() - containingBound.height() / 2);

        RectHelper.translateTo(hoursBounds,
                containingBound.left,
                containingBound.top);
        // minutesBounds.left still holds its offset within the group row from applyTextSize, so it
        // is added to the row's left edge rather than replaced.
        RectHelper.translateTo(minutesBounds,
                containingBound.left + minutesBounds.left,
                containingBound.top);

        RectHelper.translateTo(secondsBounds,
                containingBound.left + secondsBounds.left,
                containingBound.top);

        // Each unit box starts at its group's right edge and ends where the group's top begins.
        RectHelper.translateTo(hBounds,
                hoursBounds.right,
                hoursBounds.top - hBounds.height());
        RectHelper.translateTo(mBounds,
                minutesBounds.right,
                minutesBounds.top - mBounds.height());
        RectHelper.translateTo(sBounds,
                secondsBounds.right,
                secondsBounds.top - sBounds.height());
    }

    private void applyTextSize(float textSize, String hoursStr, String minutesStr, String secondsStr) {
        boldPaint.setTextSize(textSize);
        lightPaint.setTextSize(textSize);

        // An absent group gets a zero-size box, so it adds nothing to the widths summed below.
        if (hoursStr.length() > 0) {
            boldPaint.getTextBounds(zeroes, 0, hoursStr.length(), hoursBounds);
        } else {
            RectHelper.toSize0AndOrigin(hoursBounds);
        }

        if (minutesStr.length() > 0) {
            boldPaint.getTextBounds(zeroes, 0, minutesStr.length(), minutesBounds);
        } else {
            RectHelper.toSize0AndOrigin(minutesBounds);
        }

        lightPaint.getTextBounds(zeroes, 0, secondsStr.length(), secondsBounds);

        RectHelper.topLeftToOrigin(hoursBounds);
        RectHelper.topLeftToOrigin(minutesBounds);
        RectHelper.topLeftToOrigin(secondsBounds);

        // Gaps are 0.8 of the bold "1" width, e.g. with a "1" 10 px wide, hours 40 px and minutes
        // 60 px, minutes shift by 48 and seconds by 8 + 8 + 40 + 60 = 116.
        int offset1 = 0;
        int offset2 = 0;
        boldPaint.getTextBounds("1", 0, 1, tmpRect);
        if (hoursStr.length() > 0) {
            offset1 = (int) (tmpRect.width() * 0.8);

            RectHelper.translateRect(minutesBounds,
                    Math.abs(hoursBounds.width()) + offset1,
                    0);
        }

        if (minutesStr.length() > 0) {
            offset2 = (int) (tmpRect.width() * 0.8);

            RectHelper.translateRect(secondsBounds,
                    offset1 + offset2 + Math.abs(hoursBounds.width()) + Math.abs(minutesBounds.width()),
                    0);
        }

        lightPaint.getTextBounds("1", 0, 1, tmpRect);
        int offset3 = tmpRect.width();

        // The row's width is all group widths plus both gaps plus one thin "1" width (offset3), so
        // the seconds' unit letter also has room; the height is the tallest group.
        containingBound.top = 0;
        containingBound.left = 0;
        containingBound.right = Math.abs(hoursBounds.width()) + Math.abs(minutesBounds.width()) + Math.abs(secondsBounds.width()) + offset1 + offset2 + offset3;
        containingBound.bottom = Math.max(Math.max(Math.abs(hoursBounds.height()), Math.abs(minutesBounds.height())), Math.abs(secondsBounds.height()));

        // All three unit boxes share one size, as wide as the largest gap and as tall as the row.
        Rect restrictionTmp = new Rect(0, 0, Math.max(Math.max(offset1, offset2), offset3), containingBound.height());
        RectHelper.copy(restrictionTmp, hBounds);
        RectHelper.copy(restrictionTmp, mBounds);
        RectHelper.copy(restrictionTmp, sBounds);
    }

    private TimeManager mTimeManager = null;

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        if (getTimeManager() != null) {

            mTimeManager.update(tInfo);

            // Negative remaining seconds select reverse mode; the absolute values are shown, with
            // minutes and seconds reduced modulo 60.
            draw(canvas, tInfo.getRemainingSeconds() < 0, Math.abs(tInfo.getRemainingHours()), Math.abs(tInfo.getRemainingMinutes()) % 60, Math.abs(tInfo.getRemainingSeconds()) % 60, bounds);

        }
    }

    public TimeManager getTimeManager() {
        return mTimeManager;
    }

    public void setTimeManager(TimeManager mTimeManager) {
        this.mTimeManager = mTimeManager;
    }

    TimeManager.TimeInfo tInfo = new TimeManager.TimeInfo();

    /**
     * Both paints are shared by layout and drawing; calculateRects leaves the fitted size on them,
     * and draw uses that size.
     */
    final Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CenterSectionManager(Context c) {
        boldPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Bold.ttf"));
        lightPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf"));

        setTextColor(Color.WHITE);
    }

    public void startPauseMode() {
        // Any running pulse is ended first, so only the newest animator drives alpha.
        stopPauseMode();

        // This fades from transparent to opaque over 600 ms and back again, repeating
        // indefinitely, which gives a 1.2 s pulse.
        textAlphaAnimator = ObjectAnimator.ofInt(this, "alpha", 0, 255);
        textAlphaAnimator.setDuration(600);
        textAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        textAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        textAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        textAlphaAnimator.start();
    }

    public void stopPauseMode() {
        if (textAlphaAnimator != null) {
            // Full opacity is restored after ending, so text is not left part-faded.
            textAlphaAnimator.end();
            setAlpha(255);
        }
    }

    public void doColorBounceEffect() {
        // The colour goes from white to red and back within 650 ms; in reverse mode draw paints
        // red regardless.
        textColorAnimator = ObjectAnimator.ofInt(
                this,
                "textColor",
                Color.WHITE,
                Color.RED,
                Color.WHITE);

        textColorAnimator.setDuration(650);
        // ArgbEvaluator blends each colour channel separately; plain int interpolation would pass
        // through unrelated colours.
        textColorAnimator.setEvaluator(new ArgbEvaluator());
        textColorAnimator.setInterpolator(new LinearInterpolator());
        textColorAnimator.start();
    }
}
