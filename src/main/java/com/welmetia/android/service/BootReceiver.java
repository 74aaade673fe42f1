/*
 * On boot, starts RecognitionService again only if the saved tracking state is SERVICE_RUNNING, so
 * tracking that was stopped stays stopped.
 */
package com.welmetia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmetia.android.stats.ActivityUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ActivityUtils.getTrackingState(context) == ActivityUtils.SERVICE_RUNNING)
            context.startService(new Intent(context, RecognitionService.class));
    }
}
