// Stand-in for Google Play services' ActivityRecognitionApi: no Play services app exists here, so
// a request only keeps the PendingIntent until it is removed; nothing is ever delivered through it
// by this stand-in.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private PendingIntent callbackIntent;

    ActivityRecognitionApi() {
    }

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        this.callbackIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(this.callbackIntent)) {
            this.callbackIntent = null;
        }
    }
}
