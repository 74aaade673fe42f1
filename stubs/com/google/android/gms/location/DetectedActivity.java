// Stand-in for Google Play services' DetectedActivity: no Play services app exists here, so an
// activity is only its type and confidence, with the library's type values. It is Serializable so
// that an ActivityRecognitionResult can travel as an Intent extra.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int activityType;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.activityType = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return activityType;
    }

    public int getConfidence() {
        return confidence;
    }
}
