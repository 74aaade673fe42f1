package com.welmetia.android.fragments;

import android.content.Context;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;
import android.util.Log;

import com.welmetia.android.R;

public class MainPageAdapter extends u {

    private String[] tabTitles;

    /**
     * Tab count and titles both come from R.array.tab_array, so its entries must follow the order
     * of the cases below.
     */
    public MainPageAdapter(Context context, q fm) {
        super(fm);
        tabTitles = context.getResources().getStringArray(R.array.tab_array);
    }

    // Fragment shown on the tab at the given position
    @Override
    public l a(int position) {
        l fragment;
        switch (position) {
            case 0:
                fragment = new TodayFragment2();
                break;
            case 1:
                fragment = new WeekFragment();
                break;
            case 2:
                fragment = new MonthFragment();
                break;
            // Reached only when the title array has more than three entries; that tab then shows
            // an empty fragment instead of failing.
            default:
                Log.d("MainPageAdapter", "ERROR: Unknown item number");
                fragment = new l();
        }
        return fragment;
    }

    // Number of tabs
    @Override
    public int b() {
        return tabTitles.length;
    }

    // Title of the tab at the given position
    @Override
    public CharSequence c(int position) {
        return tabTitles[position];
    }
}
