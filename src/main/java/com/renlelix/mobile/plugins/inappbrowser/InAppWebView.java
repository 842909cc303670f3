/*
 * Adds a small loading spinner to a WebView, drawn centered in its padded area. The constructor
 * sets a 3 dp stroke and a 10 dp radius and builds a 2.5 s animator from 0 to 1080 degrees.
 * showSpinner restarts the animator, the listener stores each angle and invalidates, and onDraw
 * paints a quarter arc at that angle. The angle starts at the maximum, so nothing is drawn until
 * showSpinner runs, and drawing stops once the animation reaches 1080.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public final class InAppWebView extends WebView {
	private static final float MAX_SPINNER_ANGLE = 1080.0f;
	private float spinnerRadius;
	private Paint spinnerPaint;
	private RectF spinnerBounds;
	private ValueAnimator spinnerAnimator;
	private float spinnerAngle;

	InAppWebView(Context context) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		spinnerPaint.setStyle(Paint.Style.STROKE);
		spinnerPaint.setColor(0xff575655);
		spinnerPaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, metrics));
		spinnerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);

		spinnerBounds = new RectF();
		spinnerAngle = MAX_SPINNER_ANGLE;
		spinnerAnimator = ValueAnimator.ofFloat(0.0f, MAX_SPINNER_ANGLE);
		spinnerAnimator.setDuration(2500);
		spinnerAnimator.addUpdateListener(new SpinnerUpdateListener());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		float pw = w - getPaddingLeft() - getPaddingRight();
		float ph = h - getPaddingTop() - getPaddingBottom();

		// Centers a square with side 2 × radius on the content area; e.g. w = 400 with no padding
		// and radius 30 px gives left 170 and right 230.
		spinnerBounds.left = getPaddingLeft() + pw / 2.0f - spinnerRadius;
		spinnerBounds.right = spinnerBounds.left + spinnerRadius * 2.0f;
		spinnerBounds.top = getPaddingTop() + ph / 2.0f - spinnerRadius;
		spinnerBounds.bottom = spinnerBounds.top + spinnerRadius * 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (spinnerAngle < MAX_SPINNER_ANGLE) {
			canvas.drawArc(spinnerBounds, spinnerAngle, 90.0f, false, spinnerPaint);
		}
	}

	public void showSpinner() {
		spinnerAnimator.cancel();
		spinnerAnimator.start();
	}

	private final class SpinnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			spinnerAngle = (float) animation.getAnimatedValue();
			invalidate();
			// Cancelling after the last frame keeps the angle at 1080, which hides the arc in
			// onDraw.
			if (spinnerAngle >= MAX_SPINNER_ANGLE) {
				spinnerAnimator.cancel();
			}
		}
	}
}
