// Stand-in for Google Play services' ActivityRecognitionResult: no Play services app exists here,
// so a result reaches the app only as Android delivers it, an Intent whose EXTRA_ACTIVITY_RESULT
// extra holds this (Serializable) result.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        // Kept most probable first (highest confidence; ties keep their order), so index 1 is the
        // second most probable activity.
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
        Collections.sort(this.probableActivities, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity a, DetectedActivity b) {
                return Integer.compare(b.getConfidence(), a.getConfidence());
            }
        });
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
        if (extra instanceof ActivityRecognitionResult) {
            return (ActivityRecognitionResult) extra;
        }
        return null;
    }

    /**
     * The activity with the highest confidence, or null when the result holds none.
     */
    public DetectedActivity getMostProbableActivity() {
        return probableActivities.isEmpty() ? null : probableActivities.get(0);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
