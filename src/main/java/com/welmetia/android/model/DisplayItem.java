/*
 * Pairs a title with a description and a selection flag that starts out false.
 */
package com.welmetia.android.model;

public class DisplayItem {


    public String title;

    public String description;

    public boolean selected;


    public DisplayItem(String mTitle, String mDescription) {
        this.title = mTitle;
        this.description = mDescription;
        selected = false;
    }
}
