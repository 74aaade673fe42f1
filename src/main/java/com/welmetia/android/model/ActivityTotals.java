package com.welmetia.android.model;

import com.welmetia.android.stats.ActivityUtils;

public class ActivityTotals {
    // Seconds
    public int neat, walking, running, cycling;

    public boolean placeholder;


    /**
     * Arguments are in seconds. The getters below convert them to minutes through
     * secondsToMinutes.
     */
    public ActivityTotals(int neatSec, int walkingSec, int runningSec, int cyclingSec) {
        this.neat = neatSec;
        this.walking = walkingSec;
        this.running = runningSec;
        this.cycling = cyclingSec;
        this.placeholder = false;
    }

    /**
     * Every activity total is zero, so this instance only carries the placeholder flag.
     */
    public ActivityTotals(boolean placeholder) {
        this.neat = 0;
        this.walking = 0;
        this.running = 0;
        this.cycling = 0;
        this.placeholder = placeholder;
    }

    // Return total time for that particular activity type in minutes

    public float getNeat() {
        return ActivityUtils.secondsToMinutes(neat);
    }
    public float getWalking() {
        return ActivityUtils.secondsToMinutes(walking);
    }

    public float getRunning() {
        return ActivityUtils.secondsToMinutes(running);
    }

    public float getCycling() {
        return ActivityUtils.secondsToMinutes(cycling);
    }

}
