/*
 * Draws a square Android view showing a progress ring: a full circle, an overlay circle, an arc
 * running clockwise from the top, tick markers along the arc and a pointer bitmap at the arc's
 * end. onMeasure works out the radius, the pointer matrix, the canvas offset and three section
 * rectangles (top, center, bottom), and onDraw and the touch code read them, so both depend on
 * measurement having run. Callers plug an ISectionDrawer and an ISectionClickHandler into each
 * section. Progress at or above 1 starts an endless two-color blink of the overlay circle, and
 * progress below 1 stops it.
 */
package com.quavonex.widget;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quavonex.androidtimer.R;

public class LinesCircularProgressBar extends View {
	/**
	 * Gets a section rectangle in the translated canvas, whose origin is the view center, so the
	 * rectangle's coordinates are relative to the center.
	 */
	public static interface ISectionDrawer {
		public void draw(Canvas canvas, Rect sectionRect);
	}
	public static interface ISectionClickHandler {
		/**
		 * Pass the View in which the click happened and the View's Context
		 * 
		 * @param view the clicked LinesCircularProgressBar
		 * @param context the View's Context
		 * */
		public void onClick(LinesCircularProgressBar view, Context context);
	}
	private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
	private static final String INSTANCE_STATE_PROGRESS = "progress";

	/**
	 * -1 means unset: onDraw then shows the init arc, every marker and the pointer at the top.
	 * Values from setProgress are capped at 1.
	 */
	private float mProgress = -1;
	private Paint mMarkerPaint;
	private Paint mBigCirclePaint;
	private Paint mArcInitPaint;
	private Paint mArcPaint;
	private Paint mLiteCirclePaint;

	private Paint mTestPaint;

	private ValueAnimator mLiteCircleColorAnimator;
	private float mRadius;

	
	/**
	 * Square of side 2 * mRadius centered on the origin, used by every drawArc call after onDraw
	 * translates the canvas to the view center.
	 */
	private RectF radiusRectf = new RectF();
	private Paint mProgressIndicatorPaint;
	private float mTranslationOffsetX;
	private float mTranslationOffsetY;
	/**
	 * Section rectangles, in pixels relative to the view center, are rebuilt by calculateRects on
	 * each measure and used both for drawing and for hit tests.
	 */
	private Rect topSectionBounds = new Rect();
	private Rect bigSectionBounds = new Rect();
	private Rect bottomSectionBounds = new Rect();
	
	
	private Bitmap pointerBitmap;
	private Matrix pointerTranslateMatrix;

	GestureDetector mGestureDetector = null;

	private int markerLength;
	private int markerStep;
	private int markerColor;
	private int bigCircleWidth;
	private int bigCircleColor;
	private int liteCircleColorOverdue;
	private int liteCircleColor;
	private int liteCircleWidth;
	private int arcColor;
	private int arcInitColor;
	private int markerWidth;
	private int arcWidth;

	
	private ISectionDrawer topDrawer;
	private ISectionDrawer bottomDrawer;
	private ISectionDrawer centerDrawer;
	
	private ISectionClickHandler topClickHandler;
	private ISectionClickHandler bottomClickHandler;
	private ISectionClickHandler centerClickHandler;

	public LinesCircularProgressBar(Context context) {
		this(context, null);
	}

	public LinesCircularProgressBar(Context context,
			AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinesCircularProgressBar(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LinesCircularProgressBar, defStyleAttr, 0);

		// Dimensions come back in pixels. A step of 1 draws a marker at every degree that is still
		// uncovered.
		markerWidth = a.getDimensionPixelSize(R.styleable.LinesCircularProgressBar_lcpMarkerWidth, 1);
		markerLength = a.getDimensionPixelSize(R.styleable.LinesCircularProgressBar_lcpMarkerLength, 10);
		markerStep = a.getInt(R.styleable.LinesCircularProgressBar_lcpMarkerStep, 1);
		markerColor = a.getColor(R.styleable.LinesCircularProgressBar_lcpMarkerColor, 0xFFFF00FF);
		bigCircleWidth = a.getDimensionPixelSize(R.styleable.LinesCircularProgressBar_lcpBigCircleWidth, 1);
		bigCircleColor = a.getColor(R.styleable.LinesCircularProgressBar_lcpBigCircleColor, 0xFF000000);
		liteCircleWidth = a.getDimensionPixelSize(R.styleable.LinesCircularProgressBar_lcpLiteCircleWidth, 1);
		liteCircleColor = a.getColor(R.styleable.LinesCircularProgressBar_lcpLiteCircleColor,  0xFF000000);
		liteCircleColorOverdue = a.getColor(R.styleable.LinesCircularProgressBar_lcpLiteCircleOverdueColor,  0xFFFF0000);
		arcInitColor = a.getColor(R.styleable.LinesCircularProgressBar_lcpArcInitColor,  0xFF000000);
		arcColor = a.getColor(R.styleable.LinesCircularProgressBar_lcpArcColor,  0xFF000000);
		arcWidth = a.getDimensionPixelSize(R.styleable.LinesCircularProgressBar_lcpArcWidth, 1);

		
		// Decoded once. Its width sets the margin that keeps the pointer inside the view and
		// shrinks the inner radius used for the sections.
		pointerBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pointer);
		pointerTranslateMatrix = new Matrix();
		
		// Paints are built from the attribute fields just read, so this call has to follow them.
		createPaints();

		a.recycle();
	}
	/**
	 * init all paints, just to avoid cluttering the constructor
	 */
	private void createPaints() {
		
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setColor(markerColor);
		mMarkerPaint.setStyle(Style.STROKE);
		mMarkerPaint.setStrokeWidth(markerWidth);
		
		mBigCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBigCirclePaint.setColor(bigCircleColor);
		mBigCirclePaint.setStyle(Style.STROKE);
		mBigCirclePaint.setStrokeWidth(bigCircleWidth);
		
		mLiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLiteCirclePaint.setColor(liteCircleColor);
		mLiteCirclePaint.setStyle(Style.STROKE);
		mLiteCirclePaint.setStrokeWidth(liteCircleWidth);

		mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcPaint.setColor(arcColor);
		mArcPaint.setStyle(Style.STROKE);
		mArcPaint.setStrokeWidth(arcWidth);
		
		mArcInitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcInitPaint.setColor(arcInitColor);
		mArcInitPaint.setStyle(Style.STROKE);
		mArcInitPaint.setStrokeWidth(arcWidth);

		mTestPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTestPaint.setColor(Color.WHITE);
		mTestPaint.setStyle(Style.STROKE);
		mTestPaint.setStrokeWidth(2);

		mProgressIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	/**
	 * calculate the circle bounds and the top, center and bottom section bounds
	 */
	private void calculateRects() {
		
		// Example: a 400 px view with a 40 px pointer gives mRadius 180, so this square runs from
		// -180 to 180.
		radiusRectf.left = -(mRadius);
		radiusRectf.top = -(mRadius);
		radiusRectf.right = (mRadius);
		radiusRectf.bottom = (mRadius);

		// The sections must fit inside the ring, so they use a radius reduced by half the pointer
		// width. The example gives 180 - 20 = 160.
		float mInnerRadius = (mRadius - pointerBitmap.getWidth() * 0.5f); 
		
		// The top band spans the second quarter of the inner radius from the top: -160 + 40 = -120
		// down to -80.
		float topOffset = -(mInnerRadius);
		topOffset += (mInnerRadius * 0.25f);
		
		// Half-width is the circle's chord at the band's outer edge, so the corners touch the
		// inner circle: sqrt(160² - 120²) ≈ 105.8, which truncates to (-105, -120, 105, -80).
		topSectionBounds = new Rect(
				(int) -(float) sqrt(pow(mInnerRadius, 2) - pow(topOffset, 2)), 
				(int)(topOffset),
				(int) (float) sqrt(pow(mInnerRadius, 2) - pow(topOffset, 2)), 
				(int) (topOffset + mInnerRadius * 0.25f) 
			);
		
		// Mirror image of the top band: 80 to 120, with the same ±105 width.
		float bottomOffset = (mInnerRadius) ;
		bottomOffset -= (mInnerRadius * 0.25f);
		bottomSectionBounds = new Rect(
				(int) -(float) sqrt(pow(mInnerRadius, 2) - pow(bottomOffset, 2)), 
				(int) (bottomOffset - mInnerRadius * 0.25f),
				(int) (float) sqrt(pow(mInnerRadius, 2) - pow(bottomOffset, 2)), 
				(int) (bottomOffset) 
			);
		
		// The center band covers ±30% of the inner radius, here -48 to 48. Its chord width is
		// sqrt(160² - 48²) ≈ 152.6, giving (-152, -48, 152, 48). With these fractions the three
		// bands never overlap.
		float centralOffset = -mInnerRadius * 0.30f;
		bigSectionBounds = new Rect(
				(int) -(float) sqrt(pow(mInnerRadius, 2) - pow(centralOffset, 2)), 
				(int) (centralOffset),
				(int) (float) sqrt(pow(mInnerRadius, 2) - pow(centralOffset, 2)), 
				(int) (centralOffset + mInnerRadius * 0.6f) 
			);
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The view is forced square on the smaller side, so the ring fits both ways.
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);

		// Half a pointer width is kept as margin, so the pointer drawn on the ring stays inside
		// the view.
		mRadius = min * 0.5f - pointerBitmap.getWidth() * 0.5f;
		pointerTranslateMatrix.reset();
		// Centers the bitmap on the ring at angle 0 (the right side). onDraw then rotates it into
		// place. Example: translate (180 - 20, -h/2).
		pointerTranslateMatrix.postTranslate(mRadius
				- pointerBitmap.getWidth() / 2, -pointerBitmap.getHeight() / 2);

		
		// Equals min / 2 (180 + 20 = 200 in the example), which moves the origin to the view
		// center.
		mTranslationOffsetX = mRadius + pointerBitmap.getWidth() * 0.5f;
		mTranslationOffsetY = mRadius + pointerBitmap.getWidth() * 0.5f;
		
		calculateRects();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Runs before super, so a saved progress of 1 or more restarts the blink. A saved -1
			// matches the initial value and does nothing.
			setProgress(bundle.getFloat(INSTANCE_STATE_PROGRESS));
			super.onRestoreInstanceState(bundle
					.getParcelable(INSTANCE_STATE_SAVEDSTATE));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public void stopLiteCircleColorAnimation() {
		if (mLiteCircleColorAnimator != null) {
			// The color is reset after end(), so the base color replaces whatever value the
			// animator left on the paint.
			mLiteCircleColorAnimator.end();
			mLiteCircleColorAnimator = null;
			setLiteCircleColor(liteCircleColor);
		}
	}

	/**
	 * At or above 1, the progress is capped at 1 and the blink starts once. A second call with 1
	 * or more keeps the existing animator and only redraws. Below 1, any blink is stopped and the
	 * value is stored as given, including negatives.
	 */
	public void setProgress(float progress) {
		if (mProgress != progress) {
			if (progress >= 1f) {
				if (mProgress != 1f) {
					mProgress = 1f;
				}
				if (mLiteCircleColorAnimator == null) {
					// The animator drives the "liteCircleColor" property, so it calls
					// setLiteCircleColor for each frame. ArgbEvaluator mixes the two colors.
					mLiteCircleColorAnimator = ObjectAnimator.ofInt(this,
							"liteCircleColor", new int[] { liteCircleColor, liteCircleColorOverdue });
					mLiteCircleColorAnimator.setDuration(1000);
					mLiteCircleColorAnimator.setEvaluator(new ArgbEvaluator());
					// With the step interpolator, each 1000 ms cycle shows the base color for 500
					// ms and the overdue color for 500 ms.
					mLiteCircleColorAnimator
							.setInterpolator(new SquareInterpolator());
					mLiteCircleColorAnimator.setRepeatCount(ValueAnimator.INFINITE);
					mLiteCircleColorAnimator.setRepeatMode(ValueAnimator.RESTART);
					mLiteCircleColorAnimator.start();
				}
				invalidate();
			} else {
				stopLiteCircleColorAnimation();
				mProgress = progress;
				invalidate();
			}

		}
	}

	/**
	 * Only changes the overlay circle's paint. The new color shows on the next draw.
	 */
	public void setLiteCircleColor(int color) {
		mLiteCirclePaint.setColor(color);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// An overdue blink stopped at detach goes on when the view is shown again.
		if (mLiteCircleColorAnimator != null && !mLiteCircleColorAnimator.isStarted()) {
			mLiteCircleColorAnimator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The endless blink would otherwise keep running, and keep this view, once it is off screen.
		if (mLiteCircleColorAnimator != null) {
			mLiteCircleColorAnimator.cancel();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE,
				super.onSaveInstanceState());
		// The view state is nested under its own key, so onRestoreInstanceState can tell this
		// Bundle from a plain parent state.
		bundle.putFloat(INSTANCE_STATE_PROGRESS, mProgress);
		return bundle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// The origin moves to the view center, and every later coordinate, including the section
		// rectangles, is relative to it.
		canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

		canvas.drawArc(radiusRectf, 0f, 360f, false, mBigCirclePaint);
		canvas.drawArc(radiusRectf, 0f, 360f, false, mLiteCirclePaint);
		if (mProgress < 0f) {
			canvas.drawArc(radiusRectf, 0f, 360f, false, mArcInitPaint);
			
		} else {
			// The arc starts at the top (270°) and sweeps clockwise over the remaining share.
			// Progress 0.25 sweeps 270°, and progress 1 sweeps 0.
			canvas.drawArc(radiusRectf, 270f, 360f - mProgress * 360, false, mArcPaint);
		}
		

		// Rotating by i - 90 puts marker 0 at the top and runs clockwise like the arc. The loop
		// stops where the arc ends, e.g. before 270° at progress 0.25. For progress -1 the limit
		// is 720, so every marker is drawn.
		for (int i = 0; i < 360; i += markerStep) {
			if (i >= 360 - mProgress * 360) {
				break;
			}
			canvas.save();
			canvas.rotate(i - 90, 0f, 0f);
			canvas.drawLine(mRadius - markerLength * 0.5f, 0, mRadius
					+ markerLength * 0.5f, 0, mMarkerPaint);
			canvas.restore();
		}

		// Hidden at progress 1 and at negative values other than -1. For -1 the rotation is 630°,
		// which puts the pointer at the top.
		if ((mProgress >= 0 && mProgress < 1f) || mProgress == -1f) {
			canvas.save();
			// 270 - p * 360 lands on the arc's end point. Progress 0.25 gives 180°, which puts the
			// pointer on the left.
			canvas.rotate(270 - mProgress * 360, 0f, 0f);
			canvas.drawBitmap(pointerBitmap, pointerTranslateMatrix,
					mProgressIndicatorPaint);
			canvas.restore();
		}
		if(centerDrawer != null){
			centerDrawer.draw(canvas, bigSectionBounds);
		}
		if(topDrawer != null){
			topDrawer.draw(canvas, topSectionBounds);
		}
		if(bottomDrawer != null){
			bottomDrawer.draw(canvas, bottomSectionBounds);
		}
	}

	public void setMarkerLength(int markerLength) {
		if (this.markerLength != markerLength) {
			this.markerLength = markerLength;
			invalidate();
		}
	}

	public void setMarkerWidth(int markerWidth) {
		if (this.markerWidth != markerWidth) {
			this.markerWidth = markerWidth;
			// Every paint is rebuilt from the fields, not only the marker paint.
			createPaints();
			invalidate();
		}
	}

	public void setMarkerStep(int markerStep) {
		// Steps below 1 are ignored. A step of 0 would never advance the marker loop in onDraw.
		if (markerStep >= 1) {
			this.markerStep = markerStep;
			invalidate();
		}
	}

	private static class SquareInterpolator implements
			Interpolator {
		public SquareInterpolator() {
		}

		public SquareInterpolator(Context context, AttributeSet attrs) {
		}

		@Override
		public float getInterpolation(float input) {
			// Jumps from 0 to 1 halfway through each cycle instead of fading, which makes the
			// color change a blink.
			return input < 0.5f ? 0 : 1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is created on the first touch, because it needs the Context.
		if(mGestureDetector == null){
			GestureListener mListener = new GestureListener();
			mGestureDetector = new GestureDetector(getContext(), mListener);
		}
		boolean toRet = false;
		// Converts the touch to center-relative coordinates that match the section rectangles.
		// Half the measured width equals the onDraw translation.
		int xTest = (int) event.getX() - this.getMeasuredWidth() / 2;
		int yTest = (int) event.getY() - this.getMeasuredHeight() / 2;
		// A touch inside any section returns true, so the view keeps receiving the gesture's later
		// events and the detector can report the tap.
		if(bigSectionBounds.contains(xTest, yTest)){
			toRet = true;
		}else if(topSectionBounds.contains(xTest, yTest)){
			toRet = true;
		}else if(bottomSectionBounds.contains(xTest, yTest)){
			toRet = true;
		}
		if(mGestureDetector.onTouchEvent(event)){
			toRet = true;
		}
		Log.d("onTouch", "onTouch" + String.valueOf(toRet));
		return toRet;
	}
	
	
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean toRet = false;
			int xTest = (int) e.getX() - LinesCircularProgressBar.this.getMeasuredWidth() / 2;
			int yTest = (int) e.getY() - LinesCircularProgressBar.this.getMeasuredHeight() / 2;
			// Checks the center band first, then top, then bottom. A section with no handler
			// consumes nothing, and haptic feedback only fires after a handler has run.
			if(bigSectionBounds.contains(xTest, yTest)){
				if(centerClickHandler != null){
					centerClickHandler.onClick(LinesCircularProgressBar.this, getContext());
					toRet = true;
				}
			}else if(topSectionBounds.contains(xTest, yTest)){
				if(topClickHandler != null){
					topClickHandler.onClick(LinesCircularProgressBar.this, getContext());
					toRet = true;
				}
			}else if(bottomSectionBounds.contains(xTest, yTest)){
				if(bottomClickHandler != null){
					bottomClickHandler.onClick(LinesCircularProgressBar.this, getContext());
					toRet = true;
				}				
			}
			if(toRet){
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			return toRet;
		}
	}


	public ISectionDrawer getCenterDrawer() {
		return centerDrawer;
	}

	/**
	 * Drawers and handlers may be null, and that section is skipped. No redraw is requested, so a
	 * new drawer appears on the next draw.
	 */
	public void setCenterDrawer(ISectionDrawer centerDrawer) {
		this.centerDrawer = centerDrawer;
	}

	public ISectionDrawer getTopDrawer() {
		return topDrawer;
	}

	public void setTopDrawer(ISectionDrawer topDrawer) {
		this.topDrawer = topDrawer;
	}

	public ISectionDrawer getBottomDrawer() {
		return bottomDrawer;
	}

	public void setBottomDrawer(ISectionDrawer bottomDrawer) {
		this.bottomDrawer = bottomDrawer;
	}

	public ISectionClickHandler getCenterClickHandler() {
		return centerClickHandler;
	}

	public void setCenterClickHandler(ISectionClickHandler centerClickHandler) {
		this.centerClickHandler = centerClickHandler;
	}

	public ISectionClickHandler getTopClickHandler() {
		return topClickHandler;
	}

	public void setTopClickHandler(ISectionClickHandler topClickHandler) {
		this.topClickHandler = topClickHandler;
	}

	public ISectionClickHandler getBottomClickHandler() {
		return bottomClickHandler;
	}

	public void setBottomClickHandler(ISectionClickHandler bottomClickHandler) {
		this.bottomClickHandler = bottomClickHandler;
	}

}
