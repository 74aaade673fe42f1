package com.android.circularprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Creates a custom view that shows ranges of data in a pie-slice that consists of different arc
 * regions with different colors.
 */
public class ArcProgress extends View {
	/**
	 * Set to hold all the arc slices.
	 */
	private Slice[] slices = {};

	/**
	 * Size of the view (minimum of the width and height)
	 */
	private float size;

	/**
	 * Objects that points to the bounds of the arc slice and background.
	 */
	private RectF arcBounds;

	/**
	 * Paint the different objects on the screen.
	 */
	private Paint backgroundPaint; // background pie-slice
	private Paint slicePaint; // the main slice
	private Paint sliceEdgePaint; // the edge of the slices

	/**
	 * The maximum value of the chart.
	 */
	private float maxValue;

	/**
	 * Only animateSlices stores its animator here, so a later call can cancel the one still
	 * running.
	 */
	private ValueAnimator animator;

	/**
	 * Size of the half of the stroke width of the main arc.
	 */
	private float halfStrokeWidth;

	/**
	 * X offset for the view.
	 */
	private float offsetX;
	/**
	 * Y offset for the view.
	 */
	private float offsetY;

	/**
	 * The amount to show of the chart.
	 */
	private float showPercentage;

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize the view size and color based on attributes.
		TypedArray a =
				context.obtainStyledAttributes(attrs, R.styleable.CircularProgress, 0, 0);
		int backgroundSizePx, sliceSizePx;
		int backgroundColor;
		try {
			backgroundColor =
					a.getColor(R.styleable.CircularProgress_background_color, Color.LTGRAY);
			backgroundSizePx =
					a.getDimensionPixelSize(R.styleable.CircularProgress_background_width, 80);
			sliceSizePx =
					a.getDimensionPixelSize(R.styleable.CircularProgress_slice_width, 60);
		} finally {
			// Recycled in finally so the TypedArray goes back even if a read throws; every value
			// is read before this point.
			a.recycle();
		}

		// Setup the background paint.
		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(backgroundSizePx);

		// Set up the paint for the slices and the paint for their edges.
		slicePaint = new Paint();
		slicePaint.setDither(true);
		slicePaint.setAntiAlias(true);
		slicePaint.setColor(Color.TRANSPARENT);
		slicePaint.setStyle(Paint.Style.STROKE);
		slicePaint.setStrokeWidth(sliceSizePx);

		sliceEdgePaint = new Paint();
		sliceEdgePaint.setDither(true);
		sliceEdgePaint.setAntiAlias(true);
		sliceEdgePaint.setColor(Color.TRANSPARENT);
		sliceEdgePaint.setStyle(Paint.Style.STROKE);
		// The edge stroke is 0.6 of the slice width and is drawn over the slice in a slightly
		// lighter color, so it shows as a lighter centre band.
		sliceEdgePaint.setStrokeWidth(sliceSizePx * 0.6f);

		// Set max value for progress bar.
		maxValue = 100.0f;

		// Show from the start.
		showPercentage = 1.0f;

		// Initialize bounds of the arc.
		updateBounds();
	}

	/**
	 * Blend color is used to find a lighter variant of the color, mixed towards white.
	 * @param color the color to blend.
	 * @param weight a value in range of [0.0, 1.0], the share of white in the result.
	 */
	public static int blendColor(int color, float weight) {
		// Each channel moves toward 255 by weight and the cast truncates. For red 200 and weight
		// 0.05: (200 * 0.95 / 255 + 0.05) * 255 = 202.75, giving 202. Weight 0 keeps the color and
		// weight 1 gives white.
		int red =
				(int)((Color.red(color) * (1.0f - weight) / 255.0f + weight) * 255.0f);
		int green =
				(int)((Color.green(color) * (1.0f - weight) / 255.0f + weight) * 255.0f);
		int blue =
				(int)((Color.blue(color) * (1.0f - weight) / 255.0f + weight) * 255.0f);

		// Keep the alpha of the original color.
		return Color.argb(Color.alpha(color), red, green, blue);
	}



	/**
	 * Updates the bounds to consider the background and the main slice.
	 */
	private void updateBounds() {
		// Inset by half the background stroke so the stroke stays inside the square. Before
		// onSizeChanged runs, size and offsets are 0 and this rectangle is empty.
		arcBounds =
				new RectF(
						offsetX + halfStrokeWidth,
						offsetY + halfStrokeWidth,
						size - halfStrokeWidth + offsetX,
						size - halfStrokeWidth + offsetY);
	}

	/**
	 * Animate pie slice from 0% completed to 100% completed.
	 *
	 * @param duration Duration of the animation in milliseconds.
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
	 * Animate slices when values are updated.
	 */
	public void animateSlices(int duration, int startDelay, final Float[] endValues) {
		// Cancel first so two animators never write slice values at once.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}

		// Start values are taken now, so a call during a running animation continues from the
		// current values.
		final Float[] startValues = new Float[slices.length];
		final Float[] targetValues = new Float[slices.length];
		for (int i = 0; i < slices.length; i++) {
			Slice slice = slices[i];
			startValues[i] = slice.value;
			// endValues must have at least slices.length non-null entries.
			targetValues[i] = endValues[i];
		}
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(duration);
		animator.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (float) animation.getAnimatedValue();

						// The listener reads the current slices array but indexes arrays sized at
						// call time, so the slice count must not grow while it runs.
						for (int i = 0; i < slices.length; i++) {
							float startValue = startValues[i];
							float endValue = targetValues[i];
							slices[i].value = (startValue) + (endValue - startValue) * value;
						}

						invalidate();
					}
				});
		animator.setStartDelay(startDelay);
		animator.start();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Angles run clockwise from 3 o'clock, so -225 with a sweep of 270 starts at bottom left
		// and ends at bottom right, leaving a 90 degree gap at the bottom.
		super.onDraw(canvas);

		// Draw background
		canvas.drawArc(arcBounds, -225.0f, 270.0f, false, backgroundPaint);

		// Find max value. It will be the larger one of (max value, sum of the slices)
		float sum = 0.0f;
		for (Slice slice : slices) {
			sum += slice.value;
		}

		// Calculate max value.
		float max = Math.max(sum, maxValue);

		// Go through the range.
		float value = -225.0f;
		for (Slice slice : slices) {
			// Zero or negative slices are skipped and do not move the start angle.
			if (slice.value > 0.0f) {
				// With max 100, values 30 and 20 sweep 81 and 54 degrees. If the sum is above
				// maxValue, the sum becomes the scale and the slices fill all 270 degrees. Drawing
				// 0.5 degree short leaves a thin gap between slices.
				slicePaint.setColor(slice.color);
				sliceEdgePaint.setColor(blendColor(slice.color, 0.05f));

				// Calculate scaled angle value.
				float angleValue = (slice.value / max) * 270.0f * showPercentage;

				// Draw the line on the slice.
				canvas.drawArc(arcBounds, value, angleValue - 0.5f, false, slicePaint);

				// Draw the edges on the slice.
				canvas.drawArc(arcBounds, value, angleValue - 0.5f, false, sliceEdgePaint);

				// Update value.
				value += angleValue;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// Use the smaller side so the arc fits the view.
		size = Math.min(getWidth(), getHeight());

		// Account for stroke width
		halfStrokeWidth = backgroundPaint.getStrokeWidth() / 2;

		// Calculate X, Y offset for the view.
		offsetX = (getWidth() - size) / 2;
		// For a 400x300 view, size is 300 and offsetX is 50. With a half stroke of 40, the bounds
		// are (90, 40, 310, 260).
		offsetY = (getHeight() - size) / 2;

		// Bounds depend on size, offsets and stroke width, so they are rebuilt after all of them
		// are set.
		updateBounds();
	}

	public void setBackground(int color) {
		backgroundPaint.setColor(color);
		invalidate();
		requestLayout();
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
	 * Set the current percentage of the arc to be shown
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
