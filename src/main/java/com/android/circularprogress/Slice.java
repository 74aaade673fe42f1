package com.android.circularprogress;

/**
 * Data structure that is used to store the color and the value of a particular slice.
 */
public class Slice {
	/**
	 * Define a color for the slice.
	 */
	public int color;

	/**
	 * Defines the value for the slice.
	 */
	public float value;

	/**
	 * @param newColor set the color of the slice.
	 * @param newValue set the value of the slice.
	 */
	public Slice(int newColor, float newValue) {
		// Fields are public and mutable. ArcProgress.animateSlices rewrites value on every
		// animation frame.
		color = newColor;
		value = newValue;
	}
}
