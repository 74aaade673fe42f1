/*
 * Shows today's calorie total as an animated count and compares it with a randomly chosen food
 * item. A background task sums today's hourly measurements up to the current hour. Then, on the UI
 * thread, the displayed number animates from its last value to the new total. Each resume starts a
 * load, and an update broadcast received while resumed starts another; unlike the month list,
 * every load recomputes.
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
import com.welmetia.android.model.FoodItem;
import com.welmetia.android.model.FoodList;
import com.welmetia.android.stats.ActivityUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class TodayFragment extends Fragment {

    private Context context;
    private HourMeasurementRepo repo;

    private float totalCalories;
    /**
     * Holds the value the counter last animated to. The next animation starts from it, so a
     * refresh counts on from the old total instead of from zero.
     */
    private float displayedCalories;

    private TextView caloriesText;
    private TextView subHeadingText;
    private BroadcastReceiver updateReceiver;
    private TodayLoadTask loadTask;

    private void sumTodayCalories() {
        System.nanoTime();
        // The hour is captured once, and entries stamped after it are excluded; for example, at
        // 14:30, rows from hours 0 through 14 count and a 15:00 row does not.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        totalCalories = 0;

        List<HourMeasurement> todaySummary = repo.getToday();

        Calendar cal = Calendar.getInstance();
        double userBmr = ActivityUtils.getBasalMetabolicRate(context);

        for (HourMeasurement summary : todaySummary) {
            // cal is reused for each entry, and only its hour of day is read.
            cal.setTime(summary.getTimestamp());
            if (cal.get(Calendar.HOUR_OF_DAY) <= hour) {
                totalCalories += ActivityUtils.getTotalCalories(summary, userBmr);
            }
        }
    }

    private void animateTotal() {
        // Animates from the previous total to the new one, for example 300 to 450, over 1000 ms
        // after a 100 ms delay, showing each frame rounded to a whole number.
        ValueAnimator animator = ValueAnimator.ofFloat(displayedCalories, totalCalories);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                String value = String.valueOf(Math.round(currentValue));
                caloriesText.setText(value + " calories\ntoday");
            }
        });
        animator.setStartDelay(100);
        animator.start();
        // Set at once rather than when the animation ends, so a second refresh during the
        // animation starts from this target.
        displayedCalories = totalCalories;

        // nextInt needs a positive bound, so FoodList.items must not be empty.
        int randomIndex = (new Random()).nextInt(FoodList.items.size());
        FoodItem food = FoodList.items.get(randomIndex);
        // The total is divided by one item's calories; for example, 450 over a 150-calorie item
        // gives "Approximately 3.0" followed by the item's name.
        String message = String.format("Approximately %.1f %s", totalCalories / food.calories,
                food.name);

        subHeadingText.setText(message);
    }

    public static TodayFragment newInstance() {
        return new TodayFragment();
    }

    // Inflates the view and sets up the repository
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        context = getContext();
        caloriesText = (TextView) view.findViewById(R.id.heading);
        subHeadingText = (TextView) view.findViewById(R.id.sub_heading);

        repo = new HourMeasurementRepo(context);
        // Reset with each new view, so the first count starts at 0.
        displayedCalories = 0;
        return view;
    }

    // Registers the update receiver and reloads today's total
    @Override
    public void onResume() {
        super.onResume();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTask = new TodayLoadTask();
                loadTask.execute();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welmetia.android.UPDATE_UI");
        // Registered on every onResume() and unregistered in onPause(); these two must stay paired.
        context.registerReceiver(updateReceiver, intentFilter);

        loadTask = new TodayLoadTask();
        loadTask.execute();
    }

    // Unregisters the update receiver
    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(updateReceiver);
    }

    // Cancels loading
    @Override
    public void onDestroyView() {
        // loadTask is only set once onResume() has run.
        loadTask.cancel(true);
        super.onDestroyView();
    }

    private class TodayLoadTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. totalCalories is written here and read in animateTotal()
            // after publishProgress().
            sumTodayCalories();
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Skips the animation if the fragment was detached while loading.
            if (isAdded()) {
                animateTotal();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
