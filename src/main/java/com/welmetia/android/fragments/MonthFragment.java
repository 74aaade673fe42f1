/*
 * Shows a list of past days' activity summaries and keeps each goal type's personal best up to
 * date. A background task sums hourly measurements into one DaySummary per day, then hands the
 * list to the list adapter on the UI thread. When there is nothing to show, an empty-state image
 * and texts appear instead. Loading is skipped unless the day has changed since the last UI update
 * or the dirty flag is set. That flag is raised on each resume and when the history-depth
 * preference changes, and an update broadcast received while resumed starts a fresh load.
 */
package com.welmetia.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.model.DaySummary;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthFragment extends Fragment {

    private Context context;
    private MonthListAdapter adapter;

    private HourMeasurementRepo repo;
    /**
     * Set on the UI thread after each refresh. A null value means the list has never been shown,
     * which forces the first load.
     */
    private Calendar lastUpdated = null;

    /**
     * Forces a reload even on the same day; the task clears it once it has published.
     */
    private boolean dirty = false;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Each loadDays() call builds a new list here, and updateUi() copies it into the adapter.
     */
    private ArrayList<DaySummary> days;
    private com.google.android.gms.analytics.Tracker tracker;

    private MonthLoadTask loadTask;
    private BroadcastReceiver updateReceiver;
    private ImageView emptyImage;
    private TextView headingText;
    private TextView infoText;
    private boolean firstLoad = true;

    private void updateUi() {
        System.nanoTime();
        // Empty when no loaded day had measurements or when history is hidden, because loadDays()
        // drops days without rows and clears the list in that case.
        if (days.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            headingText.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
            headingText.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }
        adapter.setDays(days);
        // Refresh the list
        adapter.notifyDataSetChanged();
        // Records the day of this refresh, which isDayChanged() compares against.
        lastUpdated = Calendar.getInstance();
    }

    private boolean isDayChanged() {
        Calendar now = Calendar.getInstance();
        // Only the day of month is compared. A refresh on the 5th is therefore repeated on the
        // 6th, and a null value forces a load.
        return lastUpdated == null || now.get(Calendar.DAY_OF_MONTH) != lastUpdated
                .get(Calendar.DAY_OF_MONTH);
    }

    private class MonthLoadTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the list is only built here and is shown later through
            // onProgressUpdate().
            if (isDayChanged() || dirty) {
                loadDays();
                // Hands control to onProgressUpdate() on the UI thread, which shows the new list.
                publishProgress();
                dirty = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The fragment may have been detached while loading; its views are not touched then.
            if (isAdded()) {
                updateUi();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    private void loadDays() {
        System.nanoTime();

        int daysToLoad = ActivityUtils.getHistoryDepthDays(context);
        double userBmr = ActivityUtils.getBasalMetabolicRate(context);
        UserProfile.GoalType goalType = UserProfile.getGoalType(context);
        days = new ArrayList<DaySummary>();
        float personalBest = 0;
        // i runs from -1 down to -daysToLoad, so with daysToLoad 3 it visits yesterday, two days
        // ago and three days ago; today is not included.
        for (int i = -1; i > -daysToLoad - 1; i--) {
            List<HourMeasurement> daySummary = repo.getDay(i);
            // Each pass sums one day: totals for active seconds, calories and steps, plus four
            // breakdown values whose unit follows the goal type.
            int calories = 0, neat = 0, walking = 0, running = 0, bicycle = 0, active = 0, steps =
                    0;
            for (HourMeasurement summary : daySummary) {
                active += summary.getActiveSeconds();
                calories += ActivityUtils.getTotalCalories(summary, userBmr);
                steps += summary.getTotalSteps();
                switch (goalType) {
                    // The TIME and CALORIES goals fill all four breakdowns; under STEPS, bicycle
                    // stays 0.
                    case TIME:
                        neat += summary.getNEAT();
                        walking += summary.getWalking();
                        running += summary.getRunning();
                        bicycle += summary.getOnBicycle();
                        break;
                    case STEPS:
                        neat += summary.getNeatSteps();
                        walking += summary.getWalkingSteps();
                        running += summary.getRunningSteps();
                        break;
                    case CALORIES:
                        neat += ActivityUtils.getSedentaryCalories(summary, userBmr);
                        walking += ActivityUtils.getWalkingCalories(summary, userBmr);
                        running += ActivityUtils.getRunningCalories(summary, userBmr);
                        bicycle += ActivityUtils.getBicycleCalories(summary, userBmr);
                        break;
                }
            }

            // The best is read again for each day, so an older day must beat any best already set
            // by a more recent day in this loop.
            personalBest = UserProfile.getPersonalBest(context, goalType);
            Calendar date = Calendar.getInstance();
            // Shifts i days from now at the current time of day; for example, i = -2 gives the day
            // before yesterday.
            date.add(Calendar.DAY_OF_MONTH, i);
            switch (goalType) {
                case TIME:
                    // The value compared depends on the goal: active seconds for TIME, steps for
                    // STEPS, calories for CALORIES. Only a strictly greater value replaces the
                    // stored best, together with this date.
                    if (active > personalBest) {
                        UserProfile.setPersonalBest(context, active, goalType, date.getTime());
                    }
                    break;
                case STEPS:
                    if (steps > personalBest) {
                        UserProfile.setPersonalBest(context, steps, goalType, date.getTime());
                    }
                    break;
                case CALORIES:
                    if (calories > personalBest) {
                        UserProfile.setPersonalBest(context, calories, goalType, date.getTime());
                    }
                    break;
            }

            // Days without any hourly rows are left out of the list, though their zero totals
            // still went through the best check above.
            if (daySummary.size() > 0){
                days.add(new DaySummary(context, neat, walking, running, bicycle, calories, date,
                        i, steps, goalType));
            }
        }

        // The best stored after the last day, which that day may have raised.
        personalBest = UserProfile.getPersonalBest(context, goalType);
        for(DaySummary ds : days) {
            // The test is exact equality, so every listed day that ties the stored best is marked,
            // and none is marked when no listed value equals it.
            if (ds.getValue() == personalBest) {
                ds.setPersonalBest(true);
            }
        }

        // The list is cleared only after the bests are updated, so bests are still recorded while
        // history is hidden.
        if (!ActivityUtils.isHistoryVisible(context)) {
            days.clear();
        }
    }

    // Inflates the month list and sets up the adapter and preference listener
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.month_list_fragment, container, false);

        this.setHasOptionsMenu(true);

        context = getContext();
        tracker = ((MyApplication)getActivity().getApplication()).getTracker(
                MyApplication.TrackerId.APP_TRACKER);

        emptyImage = (ImageView) view.findViewById(R.id.imgNoHistory);
        headingText = (TextView) view.findViewById(R.id.txtHeading);
        infoText = (TextView) view.findViewById(R.id.txtInformation);

        RecyclerView monthList = (RecyclerView) view.findViewById(R.id.month_list);
        monthList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        monthList.setLayoutManager(layoutManager);

        // Starts with an empty array until the first load publishes.
        adapter = new MonthListAdapter(context, new DaySummary[0]);
        monthList.setAdapter(adapter);

        // Register preference change listener
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the history depth marks the list dirty; other preference changes wait for a
                // day change or the next resume.
                if (key.equals(SettingsActivity.historyDepthPrefKey)) {
                    dirty = true;
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        repo = new HourMeasurementRepo(context);

        firstLoad = false;
        return view;
    }

    // Registers the update receiver and reloads the list
    @Override
    public void onResume() {
        super.onResume();

        // Register update receiver
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast starts a new task. loadTask keeps only the latest one, which is
                // the one onDestroyView() cancels.
                loadTask = new MonthLoadTask();
                loadTask.execute();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welmetia.android.UPDATE_UI");
        // Registered on every onResume() and unregistered in onPause(); these two must stay paired.
        context.registerReceiver(updateReceiver, intentFilter);

        // Forces a reload on every resume even if the day has not changed, so the list picks up
        // data added while paused.
        dirty = true;
        loadTask = new MonthLoadTask();
        loadTask.execute();

        if (!firstLoad) {
            tracker.setScreenName(getClass().getSimpleName());
        }
    }

    // Unregisters the update receiver
    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(updateReceiver);
    }

    // Cancels loading and unregisters the preference listener
    @Override
    public void onDestroyView() {
        // loadTask is only set once onResume() has run.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Registered in onCreateView(), so removing it here keeps one listener per view.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }
}
