/*
 * Shows today's accumulated active time as a heading that counts up over one second, with the
 * remaining gap to the daily goal below it. onResume registers a receiver for the UI-update
 * broadcast and also starts a refresh at once. Each refresh runs an UpdateTask that sums today's
 * hourly records off the UI thread, then calls updateViews on the UI thread to animate from the
 * last shown value. onCreateView must run first, because it sets the context and repo that later
 * steps use.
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
import com.welmetia.android.stats.UserProfile;

import java.util.Calendar;
import java.util.List;

public class ActiveTimeFragment extends Fragment {

    private TextView heading;
    private TextView subHeading;

    private Context context;
    private BroadcastReceiver receiver;
    private UpdateTask task;
    private HourMeasurementRepo repo;

    /**
     * Written on the background thread by loadTodayActiveTime and read on the UI thread by
     * updateViews.
     */
    private int activeSeconds;
    private int displayedSeconds;

    /**
     * Resets, then sums the active seconds of each record from repo.getToday() whose hour is at or
     * before the current hour. At 14:30, records for hours 9, 13 and 14 count but one for hour 15
     * does not; an empty list leaves 0.
     */
    private void loadTodayActiveTime() {
        System.nanoTime();

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        activeSeconds = 0;
        List<HourMeasurement> measurements = repo.getToday();
        // One Calendar is reused to read each record's hour.
        Calendar time = Calendar.getInstance();
        for (HourMeasurement measurement : measurements) {
            time.setTime(measurement.getTimestamp());
            if (time.get(Calendar.HOUR_OF_DAY) <= currentHour) {
                activeSeconds += measurement.getActiveSeconds();
            }
        }
    }

    private void updateViews() {
        // Set the new value with an animated view:
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(displayedSeconds, activeSeconds);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                heading.setText(ActivityUtils.formatGoalWithLabel(value, false, "today"));
            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
        // Set as soon as the animation starts, not when it ends. A refresh that arrives
        // mid-animation therefore animates from this target, not from the value currently on
        // screen.
        displayedSeconds = activeSeconds;

        int goal = UserProfile.getTimeGoal(context);
        // Goes below zero once the goal is passed: a goal of 1800 with 2100 active seconds passes
        // -300.
        subHeading.setText(ActivityUtils.formatGoalDifference(goal - activeSeconds));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        context = getContext();
        heading = (TextView) view.findViewById(R.id.heading);
        subHeading = (TextView) view.findViewById(R.id.sub_heading);
        repo = new HourMeasurementRepo(context);

        // Makes the first refresh after the view is created count up from zero.
        displayedSeconds = 0;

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
            loadTodayActiveTime();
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

    public static ActiveTimeFragment newInstance() {
        ActiveTimeFragment fragment = new ActiveTimeFragment();

        return fragment;
    }
}
