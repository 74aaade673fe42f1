/*
 * Pairs a plural food name with a calorie count.
 */
package com.welmetia.android.model;

public class FoodItem {

    public String name;
    public int calories;

    public FoodItem(String name, int calories) {
        this.name = name;
        this.calories = calories;
    }

}
