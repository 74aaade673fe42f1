// Stand-in for Google Play services' ActivityRecognition: no Play services app exists here, so the
// API only keeps the PendingIntent it is given. It invents no activity; a result reaches the app
// only as an Intent carrying an ActivityRecognitionResult (see EXTRA_ACTIVITY_RESULT).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
