package com.welmetia.android;

import android.app.Application;

import com.google.android.gms.b.c;
import com.google.android.gms.b.f;

import java.util.HashMap;

public class MyApplication extends Application {

    public enum TrackerId {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerId, f> trackers = new HashMap<TrackerId, f>();


    /**
     * Creates the tracker for an id once and caches it. Synchronized so concurrent first calls
     * cannot create two trackers for the same id.
     */
    public synchronized f getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {

            c analytics = c.a(this);
            analytics.a(false);
            analytics.g().a(0);

            f t = analytics.a("UA-XXXXXXXX-X");
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }
}
