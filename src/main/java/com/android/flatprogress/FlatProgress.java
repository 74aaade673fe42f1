package com.android.flatprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Creates a custom view that shows ranges of data that consists of different bar regions with
 * different colors.
 */
public class FlatProgress extends View {
	/**
	 * Set to hold all the bar slices.
	 */
	private Slice[] slices = {};

	/**
	 * Paints for the background and the slices.
	 */
	private Paint backgroundPaint, slicePaint;

	/**
	 * The maximum value of the chart.
	 */
	private float maxValue;

	/**
	 * Y offset for the view.
	 */
	private float offsetY;

	/**
	 * The amount to show of the chart.
	 */
	private float showPercentage;

	/**
	 * The background color.
	 */
	private int backgroundColor;

	private float sliceHeight;
	private float backgroundHeight;

	public FlatProgress(Context context) {
		// No attributes: the defaults below and the paints still apply.
		this(context, null);
	}

	public FlatProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize the view size and color based on attributes.
		TypedArray a =
				context.obtainStyledAttributes(attrs, R.styleable.FlatProgress, 0, 0);
		try {
			backgroundColor = a.getColor(
					R.styleable.FlatProgress_progress_background_color, Color.LTGRAY);
			sliceHeight = a.getDimensionPixelSize(R.styleable.FlatProgress_slice_height, 60);
			backgroundHeight = a.getDimensionPixelSize(
					R.styleable.FlatProgress_background_height, 60);
		} finally {
			// Recycled in finally so the TypedArray goes back even if a read throws; all
			// attributes are read before this point.
			a.recycle();
		}

		// Setup the background paint.
		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStrokeWidth(0);
		backgroundPaint.setStyle(Paint.Style.FILL);

		// Set up the paint for the slices.
		slicePaint = new Paint();
		slicePaint.setDither(true);
		slicePaint.setAntiAlias(true);
		slicePaint.setColor(Color.GREEN);
		slicePaint.setStrokeWidth(0);
		slicePaint.setStyle(Paint.Style.FILL);

		// Set max value for progress bar.
		maxValue = 100.0f;
		// Show from the start.
		showPercentage = 1.0f;
	}

	/**
	 * Animate the bar from 0% completed to 100% completed.
	 *
	 * @param duration   Duration of the animation in milliseconds.
	 * @param startDelay Start delay of the animation in milliseconds.
	 */
	public void animateProgress(int duration, int startDelay) {
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(duration);
		animator.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override public void onAnimationUpdate(ValueAnimator animation) {
						float value = (float) animation.getAnimatedValue();
						setShowPercentage(value);
						invalidate();
					}
				});
		animator.setStartDelay(startDelay);
		animator.start();
	}

	/**
	 * Set the slices and animate the bar from 0% completed to 100% completed.
	 *
	 * @param slices     list of slices, with a color and a value.
	 * @param duration   Duration of the animation in milliseconds.
	 * @param startDelay Start delay of the animation in milliseconds.
	 */
	public void animateSlices(List<Slice> slices, int duration, int startDelay) {
		// Replaces the slices first so the reveal animation draws the new values from 0.
		this.slices = slices.toArray(new Slice[slices.size()]);
		animateProgress(duration, startDelay);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw background
		canvas.drawRect(0.0f, getHeight() - backgroundHeight, getWidth(), getHeight(),
				backgroundPaint);

		// Find max value. It will be the larger one of (max value, sum of the slices)
		float sum = 0.0f;
		for (Slice slice : slices) {
			sum += slice.value;
		}

		// Calculate max value.
		float max = Math.max(sum, maxValue);
		float maxWidth = getWidth();

		// Go through the range.
		float left = 0.0f;
		// Pixels per unit of value. For a 500 px view and max 100, the scale is 5, so a slice of
		// 30 spans 150 px. If the sum exceeds maxValue, the slices fill the full width.
		float scale = maxWidth / max;
		for (Slice slice : slices) {
			// Set the color of the slice
			slicePaint.setColor(slice.color);

			float right = left + slice.value * scale * showPercentage;
			// Ending 2 px short leaves a gap between neighbouring slices.
			canvas.drawRect(left, offsetY, right - 2, offsetY + sliceHeight, slicePaint);

			// The next slice starts where this one ended.
			left = right;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// Calculate Y offset for the view.
		if (sliceHeight < getHeight()) {
			// For a 100 px tall view and a slice height of 60, offsetY is 20. A slice as tall as
			// the view or taller starts at the top.
			offsetY = (this.getHeight() - sliceHeight) / 2;
		} else {
			offsetY = 0.0f;
		}
	}

	/**
	 * Set a maximum value for the progress state
	 *
	 * @param newMax max value value.
	 */
	public void setMax(float newMax) {
		maxValue = newMax;
		invalidate();
		requestLayout();
	}

	/**
	 * Set the current percentage of the bar to be shown
	 *
	 * @param value percentage value between 0.0f and 1.0f.
	 */
	public void setShowPercentage(float value) {
		showPercentage = value;
		invalidate();
		requestLayout();
	}

	/**
	 * Set the slice colors and the slice values.
	 *
	 * @param newSlices list of slices, with a color and a value.
	 */
	public void setSlices(List<Slice> newSlices) {
		slices = newSlices.toArray(new Slice[newSlices.size()]);
		invalidate();
		requestLayout();
	}

}
