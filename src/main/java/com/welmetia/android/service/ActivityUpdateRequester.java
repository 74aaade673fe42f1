/*
 * Connects a GoogleApiClient for activity recognition and, once connected, registers
 * ActivityRecognitionIntentService to receive updates every 30 seconds. The client is built lazily
 * and is shared by connect, the callbacks and disconnect, and only onConnected registers updates.
 * Connection failures go to Play services for resolution or to an error dialog, and disconnect
 * removes the registration before closing the client.
 */
package com.welmetia.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityUpdateRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    private Context context;
    /**
     * This is non-null exactly while updates are registered: it is set in requestActivityUpdates
     * and cleared in disconnect.
     */
    private PendingIntent pendingIntent;

    public ActivityUpdateRequester(Context context) {
        this.context = context;
        this.pendingIntent = null;
        this.apiClient = null;
    }

    private GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        return apiClient;
    }

    private void requestActivityUpdates() {
        // Guards against registering a second time if onConnected fires again after a reconnect.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
            pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Request updates every 30 seconds
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 30 * 1000L,
                    pendingIntent);
        }
    }

    public void connect() {
        // Connecting is asynchronous, so updates are registered later in onConnected, not here.
        getApiClient().connect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        requestActivityUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // 9000 is the request code that the Activity receives back in onActivityResult.
                connectionResult.startResolutionForResult((Activity) context, 9000);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the connection is simply tried again.
                apiClient.connect();
            }
        } else {
            // getErrorDialog can return null for an error code that has no dialog, so the result
            // is checked before showing it.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                connectionResult.getErrorCode(), (Activity) context, 9000);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    public void disconnect() {
        // The updates asked for are removed first, so the intent service is no longer started
        // once tracking stops.
        if (pendingIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
            pendingIntent = null;
        }
        // Goes through getApiClient, so a disconnect that comes before any connect still has a
        // client to call.
        getApiClient().disconnect();
    }
}
