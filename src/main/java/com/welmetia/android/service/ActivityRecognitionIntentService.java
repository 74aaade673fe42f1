/*
 * Turns activity-recognition results from Google Play services into local broadcasts. Each result
 * is reduced to one activity: the most probable one, or the runner-up when the top guess is
 * ON_FOOT. That activity is sent on the ACTIVITY_RECOGNITION_DATA action with Activity, Confidence
 * and Type extras, but only when its confidence is at least 50.
 */
package com.welmetia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Started through the PendingIntent that ActivityUpdateRequester registers. As an IntentService,
 * it handles each delivered intent in turn on a worker thread.
 */
public class ActivityRecognitionIntentService extends IntentService {
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Maps a DetectedActivity type to the label sent in the Activity extra. Any value not listed
     * here falls to the default and also yields "unknown", so the result is never null.
     */
    private String activityTypeName(int type) {
        String activity;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                activity = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                activity = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                activity = "on_foot";
                break;
            case DetectedActivity.RUNNING:
                activity = "running";
                break;
            case DetectedActivity.STILL:
                activity = "still";
                break;
            case DetectedActivity.TILTING:
                activity = "tilting";
                break;
            case DetectedActivity.WALKING:
                activity = "walking";
                break;
            case DetectedActivity.UNKNOWN:
                activity = "unknown";
                break;
            default:
                activity = "unknown";
                break;
        }
        return activity;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents that carry no recognition result are ignored, and nothing is broadcast for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Get the most probable activity associated with the current state of the
            // device, together with its confidence level.
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            String activity = activityTypeName(activityType);

            // Example: ON_FOOT at 80 with WALKING second at 60 sends "walking" with 60, while
            // WALKING second at 40 sends nothing.
            if (result.getMostProbableActivity().getType() == DetectedActivity.ON_FOOT) {
                // If on foot, take the second most probable activity instead.
                DetectedActivity secondMostProbable = result.getProbableActivities().get(1);
                confidence = secondMostProbable.getConfidence();
                activityType = secondMostProbable.getType();
                activity = activityTypeName(activityType);
            }

            // The threshold is applied after the swap, so a confident ON_FOOT is still dropped
            // when its runner-up is weak.
            if (confidence >= 50) {
                Intent broadcastIntent = new Intent("com.welmetia.android.ACTIVITY_RECOGNITION_DATA");
                broadcastIntent.putExtra("Activity", activity);
                broadcastIntent.putExtra("Confidence", confidence);
                broadcastIntent.putExtra("Type", activityType);
                // Because this is a LocalBroadcastManager send, only receivers registered with it
                // in this process, such as RecognitionService's, get it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }
}
