/*
 * Lazily creates one analytics Tracker per TrackerId and caches it in a map, so every later
 * request for the same id returns that same instance.
 */
package com.welmetia.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {

    public enum TrackerId {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();


    /**
     * Synchronized so concurrent first calls cannot each miss the map and build separate trackers
     * for one id.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            analytics.getLogger().setLogLevel(0);

            Tracker t = analytics.newTracker("UA-XXXXXXXX-X");
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }
}
