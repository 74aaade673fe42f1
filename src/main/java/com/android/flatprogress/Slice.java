package com.android.flatprogress;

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
		// value uses the same units as the view's max, and color is a packed ARGB int.
		color = newColor;
		value = newValue;
	}
}
