/*
 * Shows today's step count as a heading that counts up over one second, with the matching distance
 * below it. onResume registers a receiver for the UI-update broadcast and also refreshes at once.
 * Each refresh runs an UpdateTask that sums today's hourly step totals off the UI thread, then
 * calls updateViews on the UI thread to animate from the last shown count. onCreateView must run
 * first, because it sets the context and repo that later steps use.
 */
package com.welmetia.android.fragments;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.stats.ActivityUtils;

import java.util.Calendar;
import java.util.List;

public class StepsFragment extends Fragment {

    private TextView heading;
    private TextView subHeading;

    private Context context;
    private BroadcastReceiver receiver;
    private UpdateTask task;
    private HourMeasurementRepo repo;

    /**
     * Written on the background thread by loadTodaySteps and read on the UI thread by updateViews.
     */
    private int stepCount;
    private int displayedSteps;

    /**
     * Resets, then sums the total steps of each record from repo.getToday() whose hour is at or
     * before the current hour. At 9:10, records for hours 8 and 9 count but one for hour 10 does
     * not; an empty list gives 0.
     */
    private void loadTodaySteps() {
        System.nanoTime();

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        stepCount = 0;
        List<HourMeasurement> measurements = repo.getToday();
        Calendar time = Calendar.getInstance();
        for (HourMeasurement measurement : measurements) {
            time.setTime(measurement.getTimestamp());
            if (time.get(Calendar.HOUR_OF_DAY) <= currentHour) {
                stepCount += measurement.getTotalSteps();
            }
        }
    }

    private void updateViews() {
        // ofInt keeps every animated frame a whole step count.
        ValueAnimator meterAnimator = ValueAnimator.ofInt(displayedSteps, stepCount);
        meterAnimator.setDuration(1000);
        meterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                heading.setText(value + " steps\ntoday");
            }
        });
        meterAnimator.setStartDelay(100);
        meterAnimator.start();
        // Set at animation start, so an overlapping refresh animates from this target.
        displayedSteps = stepCount;

        // The distance is derived from the full new count at once, not animated.
        subHeading.setText(ActivityUtils.formatDistance(context, stepCount));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        context = getContext();
        heading = (TextView) view.findViewById(R.id.heading);
        subHeading = (TextView) view.findViewById(R.id.sub_heading);
        repo = new HourMeasurementRepo(context);

        // Makes the first refresh count up from zero.
        displayedSteps = 0;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each broadcast starts a new UpdateTask and replaces the task reference, so onDestroyView
        // cancels only the latest one.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                task = new UpdateTask();
                task.execute();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welmetia.android.UPDATE_UI");
        context.registerReceiver(receiver, filter);

        task = new UpdateTask();
        task.execute(); // Update also immediately
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume(); unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        task.cancel(true);
        super.onDestroyView();
    }

    private class UpdateTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadTodaySteps();
            // With no values this only triggers onProgressUpdate on the UI thread.
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The task can finish after the fragment is detached, when its views should no longer
            // be updated.
            if (isAdded()) {
                updateViews();
            }
        }
    }

    public static StepsFragment newInstance() {
        StepsFragment fragment = new StepsFragment();

        return fragment;
    }
}
