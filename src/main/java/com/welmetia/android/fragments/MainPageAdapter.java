/*
 * Supplies the fragments and titles for a three-tab pager. Tab titles come from a string-array
 * resource, whose length also sets the tab count, and each position maps to a today, week or month
 * fragment.
 */
package com.welmetia.android.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.welmetia.android.R;

public class MainPageAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;

    public MainPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        // This one resource array decides both getCount() and getPageTitle(), so it should have
        // one entry per case in getItem().
        tabTitles = context.getResources().getStringArray(R.array.tab_array);
    }

    // Fragment shown on the tab at the given position
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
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
            default:
                // Any position past 2 lands here and gets an empty Fragment instead of an
                // exception.
                Log.d("MainPageAdapter", "ERROR: Unknown item number");
                fragment = new Fragment();
        }
        return fragment;
    }

    // Number of tabs
    @Override
    public int getCount() {
        return tabTitles.length;
    }

    // Title of the tab at the given position
    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside the resource array.
        return tabTitles[position];
    }
}
