package com.welmetia.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square relative layout set width and height to the smaller size between both.
 *
 */
public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attribute) {
		super(context, attribute);
	}

	public SquareRelativeLayout(Context context, AttributeSet attribute, int defStyle) {
		super(context, attribute, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The same spec is used for width and height, so the layout is measured as a square using
		// the spec of the smaller size. The sizes are compared without their mode bits, and an
		// unspecified height sets no limit.
		final int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
				? widthMeasureSpec : heightMeasureSpec;
		super.onMeasure(size, size);
	}
}
