/*
 * Shows the last seven days of hourly activity as a stacked column chart with a dashed goal line,
 * a grid of weekly totals and one summary row per activity type. onResume registers a receiver for
 * the UPDATE_UI broadcast and starts an UpdateTask. Each task runs loadWeek or computeTotals off
 * the main thread, then calls updateChart on the main thread through publishProgress. loadWeek
 * rebuilds days and every total from the repository, while computeTotals rebuilds only today's
 * entry and re-sums the totals. What gets summed depends on the goal type read from UserProfile,
 * and changing that preference forces a full reload.
 */
package com.welmetia.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmetia.android.MainActivity;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.dialogs.DayDialog;
import com.welmetia.android.dialogs.Dialogs;
import com.welmetia.android.model.DaySummary;
import com.welmetia.android.model.DisplayItem;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.stats.UserProfile.GoalType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

public class WeekFragment extends Fragment {

    /**
     * Created in onCreateView. The code treats getDay(0) as today and negative offsets as earlier
     * days, so getDay(-6) is six days back.
     */
    private HourMeasurementRepo repo;

    private ImageButton infoButton;
    private ImageButton neatIcon;
    private ImageButton walkingIcon;
    private ImageButton runningIcon;
    private ImageButton cyclingIcon;

    private TextView neatTitle;
    private TextView walkingTitle;
    private TextView runningTitle;
    private TextView cyclingTitle;

    private TextView neatUnits;
    private TextView walkingUnits;
    private TextView runningUnits;
    private TextView cyclingUnits;

    private ComboLineColumnChartView chart;
    private WeekAdapter adapter;

    private UpdateTask updateTask;
    private BroadcastReceiver receiver;

    /**
     * Seven summaries, oldest first: index 0 is six days ago and index 6 is today. Chart column i
     * and the column click handler both read entry i.
     */
    private ArrayList<DaySummary> days;

    /**
     * Weekly totals read by updateChart, updateSummary and the icon click handlers. The four
     * per-type sums below are in the unit of the goal type held in mode.
     */
    private float totalCalories;
    private int totalActivity;
    private int totalSteps;
    private int neatTotal;
    private int walkingValue;
    private int runningValue;
    private int cyclingValue;

    private Context context;
    private int neatColor;
    private int walkingColor;
    private int runningColor;
    private int cyclingColor;
    private int greyColor;
    /**
     * Set by setUserVisibleHint and cleared once startRotation has played the spin. Each time the
     * page becomes visible, the info button spins once.
     */
    private boolean animating = false;
    private boolean showDistance;
    /**
     * Goal type of the last loadWeek. updateChart and updateSummary format values with it, so it
     * has to match the type used to build days.
     */
    private GoalType mode;

    /**
     * Time of the last updateChart. It stays null until the first one, which makes isDayChanged
     * report a change.
     */
    private Calendar lastUpdate = null;
    /**
     * Set when the reload preference changes and on every onResume(). The next UpdateTask then rebuilds
     * all seven days instead of just today.
     */
    private boolean dataStale = false;
    private boolean firstLoad = true;

    private com.google.android.gms.analytics.Tracker tracker;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public WeekFragment() {
        // Required empty public constructor
    }

    /**
     * Guarded on infoButton because setUserVisibleHint(boolean) can run before the view has been inflated. In that
     * case animating stays true and the spin happens on the next call from onResume().
     */
    private void startRotation() {
        if (animating && infoButton != null) {
            // The animation is loaded anew for each spin. Clearing animating afterwards keeps a
            // later onResume from spinning the button again until the page is shown anew.
            Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            infoButton.startAnimation(rotation);
            animating = false;
        }
    }

    /**
     * Rebuilds days from scratch, one DaySummary per day from six days ago to today, and
     * recomputes every weekly total in the same pass. Today is cut at the current hour: at 14:30,
     * hours with HOUR_OF_DAY 0 to 14 count and later stored hours of today are left out. Runs on
     * the UpdateTask background thread.
     */
    private void loadWeek() {
        long t0 = System.nanoTime();

        totalActivity = 0;
        totalCalories = 0;
        totalSteps = 0;
        neatTotal = 0;
        walkingValue = 0;
        runningValue = 0;
        cyclingValue = 0;

        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        double bmr = ActivityUtils.getBasalMetabolicRate(context);
        GoalType type = UserProfile.getGoalType(context);
        // Stored so the chart and summary rows format these sums with the same goal type that
        // produced them.
        mode = type;
        days = new ArrayList<>();
        // Offsets run from -6 to 0, so days fills oldest first and today ends up at the last
        // index.
        for (int offset = -6; offset <= 0; offset += 1) {
            ArrayList<HourMeasurement> day = (ArrayList<HourMeasurement>) repo.getDay(offset);
            int activeSeconds = 0;
            int neat = 0;
            int walking = 0;
            int running = 0;
            int cycling = 0;
            int calories = 0;
            int steps = 0;

            Calendar time = Calendar.getInstance();
            for (HourMeasurement hm : day) {
                if (offset == 0) {
                    // if today, count only up until current hour
                    time.setTime(hm.getTimestamp());
                    int hour = time.get(Calendar.HOUR_OF_DAY);
                    // Uses <=, so the current hour itself is counted along with all earlier hours
                    // of today.
                    if (hour <= nowHour) {
                        activeSeconds += hm.getActiveSeconds();
                        calories += ActivityUtils.getTotalCalories(hm, bmr);
                        steps += hm.getTotalSteps();
                        // The per-type sums depend on the goal type. In STEPS mode there is no
                        // cycling term, so that day's cycling stays 0.
                        switch (type) {
                            case TIME:
                                neat += hm.getNEAT();
                                walking += hm.getWalking();
                                running += hm.getRunning();
                                cycling += hm.getOnBicycle();
                                break;
                            case STEPS:
                                neat += hm.getNeatSteps();
                                walking += hm.getWalkingSteps();
                                running += hm.getRunningSteps();
                                break;
                            case CALORIES:
                                neat += ActivityUtils.getSedentaryCalories(hm, bmr);
                                walking += ActivityUtils.getWalkingCalories(hm, bmr);
                                running += ActivityUtils.getRunningCalories(hm, bmr);
                                cycling += ActivityUtils.getBicycleCalories(hm, bmr);
                                break;
                        }
                    }
                } else {
                    // Past days count every stored hour, with no cut-off.
                    activeSeconds += hm.getActiveSeconds();
                    calories += ActivityUtils.getTotalCalories(hm, bmr);
                    steps += hm.getTotalSteps();
                    switch (type) {
                        case TIME:
                            neat += hm.getNEAT();
                            walking += hm.getWalking();
                            running += hm.getRunning();
                            cycling += hm.getOnBicycle();
                            break;
                        case STEPS:
                            neat += hm.getNeatSteps();
                            walking += hm.getWalkingSteps();
                            running += hm.getRunningSteps();
                            break;
                        case CALORIES:
                            neat += ActivityUtils.getSedentaryCalories(hm, bmr);
                            walking += ActivityUtils.getWalkingCalories(hm, bmr);
                            running += ActivityUtils.getRunningCalories(hm, bmr);
                            cycling += ActivityUtils.getBicycleCalories(hm, bmr);
                            break;
                    }
                }
            }

            // Weekly totals add each day's sums, so today's contribution carries the same hour
            // cut-off.
            totalActivity += activeSeconds;
            totalCalories += calories;
            totalSteps += steps;
            neatTotal += neat;
            walkingValue += walking;
            runningValue += running;
            cyclingValue += cycling;
            // Today's date and time shifted by offset days. For example, offset -6 gives the date
            // six days back at the current time of day.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, offset);
            days.add(new DaySummary(context, neat, walking, running, cycling, calories, date, offset, steps, type));
        }

    }

    /**
     * Returns true before the first update, or when the day of the month differs from the one at
     * lastUpdate (e.g. last update on the 14th, now the 15th). Only the DATE field is compared,
     * not month or year.
     */
    private boolean isDayChanged() {
        final Calendar now = Calendar.getInstance();
        return lastUpdate == null || now.get(Calendar.DATE) != lastUpdate.get(Calendar.DATE);
    }

    /**
     * Cheaper path used when the day has not changed and the data is not stale. It re-reads only
     * today's hours up to and including the current hour and replaces today's DaySummary. It then
     * sums the weekly totals again from all seven DaySummary objects instead of from raw hours.
     * Requires days to be already filled by loadWeek.
     */
    private void computeTotals() {
        long t0 = System.nanoTime();

        GoalType type = UserProfile.getGoalType(context);
        double bmr = ActivityUtils.getBasalMetabolicRate(context);

        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);

        ArrayList<HourMeasurement> day = (ArrayList<HourMeasurement>) repo.getDay(0);

        int calories = 0;
        int steps = 0;
        int neat = 0;
        int walking = 0;
        int running = 0;
        int cycling = 0;

        Calendar time = Calendar.getInstance();
        for (HourMeasurement hm : day) {
                time.setTime(hm.getTimestamp());
                int hour = time.get(Calendar.HOUR_OF_DAY);
                // Same cut-off as loadWeek uses for offset 0: hours after the current hour are
                // skipped, and the current hour counts.
                if (hour <= nowHour) {
                    calories += ActivityUtils.getTotalCalories(hm, bmr);
                    steps += hm.getTotalSteps();
                    switch (type) {
                        case TIME:
                            neat += hm.getNEAT();
                            walking += hm.getWalking();
                            running += hm.getRunning();
                            cycling += hm.getOnBicycle();
                            break;
                        case STEPS:
                            neat += hm.getNeatSteps();
                            walking += hm.getWalkingSteps();
                            running += hm.getRunningSteps();
                            break;
                        case CALORIES:
                            neat += ActivityUtils.getSedentaryCalories(hm, bmr);
                            walking += ActivityUtils.getWalkingCalories(hm, bmr);
                            running += ActivityUtils.getRunningCalories(hm, bmr);
                            cycling += ActivityUtils.getBicycleCalories(hm, bmr);
                            break;
                    }
                }
        }

        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 0);
        // Overwrites the last index, which is today, and keeps the six past days from the last
        // loadWeek.
        days.set(days.size() - 1, new DaySummary(context, neat, walking, running, cycling, calories, date, 0, steps, type));

        // The totals are reset because the loop below adds every day again. Without the reset,
        // each call would add the whole week on top of the previous totals.
        totalActivity = 0;
        totalCalories = 0;
        totalSteps = 0;
        neatTotal = 0;
        walkingValue = 0;
        runningValue = 0;
        cyclingValue = 0;

        for (DaySummary ds : days) {
            totalActivity += ds.totalTime;
            totalCalories += ds.calories;
            totalSteps += ds.steps;
            neatTotal += ds.neat;
            walkingValue += ds.walking;
            runningValue += ds.running;
            cyclingValue += ds.cycling;
        }

    }

    /**
     * Writes days into the chart data created in onCreateView(...) and refreshes the totals grid and summary
     * rows. It only runs from refreshUi.
     */
    private void updateChart() {

        long t0 = System.nanoTime();
        // Goal for the current mode. The dashed line is drawn at this height across all seven
        // columns.
        int goal = UserProfile.getGoal(context, mode);

        List<lecho.lib.hellocharts.model.Column> columns = chart.getComboLineColumnChartData().getColumnChartData().getColumns();
        List<PointValue> lineValues = chart.getComboLineColumnChartData().getLineChartData().getLines().get(0).getValues();
        List<lecho.lib.hellocharts.model.AxisValue> axisValues = new ArrayList<>();

        // Fixed at seven because onCreateView(...) builds exactly seven columns, each with four stacked
        // values, and seven points per line.
        for (int i = 0; i < 7; ++i) {

            // Four stacked subcolumns per day, from bottom to top: cycling, NEAT, walking,
            // running.
            List<lecho.lib.hellocharts.model.SubcolumnValue> values = columns.get(i).getValues();
            PointValue lineValue = lineValues.get(i);

            // A column gets real values only if days has a non-null entry at i. Columns past the
            // end of days are zeroed in grey with an empty label.
            if (i < days.size() && days.get(i) != null) {
                // set labels and values from a real data
                DaySummary day = days.get(i);
                // setTarget does not change the drawn height at once. The startDataAnimation call
                // at the end moves each value to its target over 1000 ms.
                values.get(0).setTarget(day.cycling).setColor(cyclingColor);
                values.get(1).setTarget(day.neat).setColor(neatColor);
                values.get(2).setTarget(day.walking).setColor(walkingColor);
                values.get(3).setTarget(day.running).setColor(runningColor);
                axisValues.add(new lecho.lib.hellocharts.model.AxisValue(i, day.getDayName().toCharArray()));
            } else {
                // replace all local day data by zeros
                values.get(0).setTarget(0).setColor(greyColor);
                values.get(1).setTarget(0).setColor(greyColor);
                values.get(2).setTarget(0).setColor(greyColor);
                values.get(3).setTarget(0).setColor(greyColor);
                axisValues.add(new lecho.lib.hellocharts.model.AxisValue(i, "".toCharArray()));
            }

            // Keeps x at i and moves the goal point to the goal height, so all seven points form a
            // flat line at the goal.
            lineValue.setTarget(i, goal);

        }

        // Replaces the x-axis labels with the day names (or empty labels) collected in the loop.
        chart.getChartData().getAxisXBottom().setValues(axisValues);

        ArrayList<DisplayItem> items = new ArrayList<>();
        // The grid gets two items, or four when showDistance is set: activity time, calories, then
        // distance and steps.
        items.add(new DisplayItem(ActivityUtils.formatDuration(totalActivity), "total activity"));
        items.add(new DisplayItem(String.valueOf(Math.round(totalCalories)), "calories burned"));
        if (showDistance) {
            // Distance comes from the weekly step count and is formatted with two decimals in the
            // default locale. For example, 3.456 shows as 3.46, or 3,46 where the comma is the
            // decimal mark.
            String distance = String.format(Locale.getDefault(), "%.2f", ActivityUtils.getDistance(context, totalSteps));
            String unit = ActivityUtils.isMetric(context) ? "distance (km)" : "distance (miles)";
            items.add(new DisplayItem(distance, unit));
            items.add(new DisplayItem(Integer.toString(totalSteps), "steps"));
        }
        adapter.setItems(items);

        // The summary rows use the same weekly totals and mode as the chart.
        updateSummary();

        // timestamp the update
        lastUpdate = Calendar.getInstance();

        // redraw
        chart.startDataAnimation(1000);
    }

    /**
     * Shows one row (icon, value, unit) for each activity type whose weekly total is above zero,
     * and sets the row to GONE otherwise so it takes no space. In STEPS mode the cycling sums stay
     * zero, so the cycling row is hidden.
     */
    private void updateSummary() {

        if (neatTotal > 0) {
            neatIcon.setVisibility(View.VISIBLE);
            neatTitle.setVisibility(View.VISIBLE);
            neatUnits.setVisibility(View.VISIBLE);
            neatIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_neat_round));
            neatTitle.setText(ActivityUtils.formatValue(neatTotal, mode));
            neatUnits.setText(ActivityUtils.getShortUnit(mode));
        } else {
            neatIcon.setVisibility(View.GONE);
            neatTitle.setVisibility(View.GONE);
            neatUnits.setVisibility(View.GONE);
        }

        if (walkingValue > 0) {
            walkingIcon.setVisibility(View.VISIBLE);
            walkingTitle.setVisibility(View.VISIBLE);
            walkingUnits.setVisibility(View.VISIBLE);
            walkingIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_walking_round));
            walkingTitle.setText(ActivityUtils.formatValue(walkingValue, mode));
            walkingUnits.setText(ActivityUtils.getShortUnit(mode));
        } else {
            walkingIcon.setVisibility(View.GONE);
            walkingTitle.setVisibility(View.GONE);
            walkingUnits.setVisibility(View.GONE);
        }

        if (runningValue > 0) {
            runningIcon.setVisibility(View.VISIBLE);
            runningTitle.setVisibility(View.VISIBLE);
            runningUnits.setVisibility(View.VISIBLE);
            runningIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_running_round));
            runningTitle.setText(ActivityUtils.formatValue(runningValue, mode));
            runningUnits.setText(ActivityUtils.getShortUnit(mode));
        } else {
            runningIcon.setVisibility(View.GONE);
            runningTitle.setVisibility(View.GONE);
            runningUnits.setVisibility(View.GONE);
        }

        if (cyclingValue > 0) {
            cyclingIcon.setVisibility(View.VISIBLE);
            cyclingTitle.setVisibility(View.VISIBLE);
            cyclingUnits.setVisibility(View.VISIBLE);
            cyclingIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cycling_round));
            cyclingTitle.setText(ActivityUtils.formatValue(cyclingValue, mode));
            cyclingUnits.setText(ActivityUtils.getShortUnit(mode));
        } else {
            cyclingIcon.setVisibility(View.GONE);
            cyclingTitle.setVisibility(View.GONE);
            cyclingUnits.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.week_fragment, container, false);
        setHasOptionsMenu(true);

        // The receiver, preference listener, repository and loaders all use this context, so it is
        // set before anything below needs it.
        context = getContext();

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker(MyApplication.TrackerId.APP_TRACKER);

        repo = new HourMeasurementRepo(context);

        chart = (ComboLineColumnChartView) rootView.findViewById(R.id.chartWeek);
        infoButton = (ImageButton) rootView.findViewById(R.id.btnInformation);

        neatIcon = (ImageButton) rootView.findViewById(R.id.icon_neat);
        walkingIcon = (ImageButton) rootView.findViewById(R.id.icon_walking);
        runningIcon = (ImageButton) rootView.findViewById(R.id.icon_running);
        cyclingIcon = (ImageButton) rootView.findViewById(R.id.icon_cycling);
        neatTitle = (TextView) rootView.findViewById(R.id.title_neat);
        walkingTitle = (TextView) rootView.findViewById(R.id.title_walking);
        runningTitle = (TextView) rootView.findViewById(R.id.title_running);
        cyclingTitle = (TextView) rootView.findViewById(R.id.title_cycling);
        neatUnits = (TextView) rootView.findViewById(R.id.units_neat);
        walkingUnits = (TextView) rootView.findViewById(R.id.units_walking);
        runningUnits = (TextView) rootView.findViewById(R.id.units_running);
        cyclingUnits = (TextView) rootView.findViewById(R.id.units_cycling);

        GridView grid = (GridView) rootView.findViewById(R.id.grid_details);
        // Starts empty. updateChart fills it through setItems once the first UpdateTask publishes.
        adapter = new WeekAdapter(context, new ArrayList<DisplayItem>());
        grid.setAdapter(adapter);

        int transparentColor = ContextCompat.getColor(context, R.color.Transparent);
        int goalColor = ContextCompat.getColor(context, R.color.Goal);

        greyColor = ContextCompat.getColor(context, R.color.Grey54);
        neatColor = ContextCompat.getColor(context, R.color.NEAT);
        walkingColor = ContextCompat.getColor(context, R.color.Walking);
        runningColor = ContextCompat.getColor(context, R.color.Running);
        cyclingColor = ContextCompat.getColor(context, R.color.Cycling);

        // The distance and steps grid items are added only when this is true.
        showDistance = ActivityUtils.hasStepSensor(context);

        // Set here so mode is valid before any UpdateTask has run.
        mode = UserProfile.getGoalType(context);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showMessage(context, getResources().getString(R.string.information), getResources().getString(R.string.week_information));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "Information").build());
            }
        });

        // configure listener and disable zooming in & out
        chart.setZoomEnabled(false);
        // Interactive stays on so column taps reach the listener below, while zooming is turned
        // off.
        chart.setInteractive(true);
        chart.setValueSelectionEnabled(false);
        chart.setOnValueTouchListener(new lecho.lib.hellocharts.listener.ComboLineColumnChartOnValueSelectListener() {
            @Override
            public void onValueDeselected() {
            }

            @Override
            public void onPointValueSelected(int columnIndex, int stackIndex, PointValue pointValue) {

            }

            @Override
            public void onColumnValueSelected(int columnIndex, int stackIndex, lecho.lib.hellocharts.model.SubcolumnValue columnValue) {
                // Columns 0 to 5 (past days) open a DayDialog with that day's summary. Column 6,
                // today, switches MainActivity to tab 0 instead. Columns with no summary in days
                // are ignored.
                if (columnIndex < days.size() && days.get(columnIndex) != null) {
                    if (columnIndex < 6) {
                        DayDialog dialog = new DayDialog(context, days.get(columnIndex));
                        dialog.show();
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "DayDialog").build());
                    } else
                        ((MainActivity) getActivity()).showTab(0);
                }
            }
        });

        // chart init
        List<lecho.lib.hellocharts.model.Column> columns = new ArrayList<>();
        List<lecho.lib.hellocharts.model.Line> lines = new ArrayList<>();
        List<lecho.lib.hellocharts.model.AxisValue> axisValues = new ArrayList<>();
        List<PointValue> points = new ArrayList<>();
        List<PointValue> pointsGoal = new ArrayList<>();

        // Builds seven columns of four zero-height grey subcolumns, seven zero points per line and
        // seven empty labels. updateChart relies on this exact shape and only changes targets,
        // colours and labels.
        for (int i = 0; i < 7; ++i) {
            List<lecho.lib.hellocharts.model.SubcolumnValue> values = new ArrayList<>();

            values.add(new lecho.lib.hellocharts.model.SubcolumnValue(0, greyColor));
            values.add(new lecho.lib.hellocharts.model.SubcolumnValue(0, greyColor));
            values.add(new lecho.lib.hellocharts.model.SubcolumnValue(0, greyColor));
            values.add(new lecho.lib.hellocharts.model.SubcolumnValue(0, greyColor));

            columns.add(new lecho.lib.hellocharts.model.Column(values));

            points.add(new PointValue(i, 0));
            pointsGoal.add(new PointValue(i, 0));
            axisValues.add(new lecho.lib.hellocharts.model.AxisValue(i, "".toCharArray()));
        }

        // Goal line drawn without point markers, stroke width 2, dashed 10 on and 20 off.
        lecho.lib.hellocharts.model.Line goalLine = new lecho.lib.hellocharts.model.Line(pointsGoal)
                        .setHasPoints(false)
                        .setStrokeWidth(2)
                        .setColor(goalColor);
        goalLine.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        lines.add(goalLine);

        lines.add(new lecho.lib.hellocharts.model.Line(points)
                        .setHasPoints(false)
                        .setStrokeWidth(0)
                        .setColor(transparentColor));

        lecho.lib.hellocharts.model.ColumnChartData columnChartData = new lecho.lib.hellocharts.model.ColumnChartData(columns);
        // Stacked, so each column's height is the sum of its four subcolumns.
        columnChartData.setStacked(true);
        lecho.lib.hellocharts.model.LineChartData lineChartData = new lecho.lib.hellocharts.model.LineChartData(lines);
        lecho.lib.hellocharts.model.ComboLineColumnChartData chartData = new lecho.lib.hellocharts.model.ComboLineColumnChartData(columnChartData, lineChartData);

        chartData.setAxisXBottom(new lecho.lib.hellocharts.model.Axis(axisValues).setTextColor(greyColor));

        chart.setComboLineColumnChartData(chartData);


        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the reload key marks the data stale. The reload itself waits for the next
        // UpdateTask, which is started by the broadcast or by onResume().
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals(SettingsActivity.goalTypePrefKey))
                    dataStale = true;
            }
        };
        // Unregistered in onDestroyView with the same listener object.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // Each activity icon opens an explanation whose subtitle shows that type's weekly total,
        // formatted for mode, and logs a click event.
        neatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showMessageWithSubtitle(context, "NEAT", getString(R.string.neat_information),
                        ActivityUtils.formatProgress(neatTotal, mode, true,
                                "this week"));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "Week_NEAT").build());
            }
        });

        walkingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showMessageWithSubtitle(context, "Walking", getString(R.string.walking_information),
                        ActivityUtils.formatProgress(walkingValue, mode, true,
                                "this week"));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "Week_Walking").build());
            }
        });

        runningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showMessageWithSubtitle(context, "Running", getString(R.string.running_information),
                        ActivityUtils.formatProgress(runningValue, mode, true,
                                "this week"));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "Week_Running").build());
            }
        });

        cyclingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showMessageWithSubtitle(context, "Cycling", getString(R.string.cycling_information),
                        ActivityUtils.formatProgress(cyclingValue, mode, true,
                                "this week"));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "Week_Cycling").build());
            }
        });

        firstLoad = false;

        return rootView;
    }

    /**
     * Called when the fragment's visibility to the user changes. Becoming visible arms a single
     * spin of the info button; becoming hidden disarms it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        animating = isVisibleToUser;
        startRotation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every UPDATE_UI broadcast starts a new UpdateTask. updateTask keeps only the latest one,
        // which is the only task onDestroyView() can cancel.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welmetia.android.UPDATE_UI");
        // Registered against the context stored in onCreateView. onPause unregisters this same
        // receiver object.
        context.registerReceiver(receiver, filter);

        // Forces a full week load on every onResume(), so days is filled before any computeTotals call
        // can replace its last entry.
        dataStale = true;

        updateTask = new UpdateTask();
        updateTask.execute();

        // Plays the spin if setUserVisibleHint armed it before the view existed.
        startRotation();

        if (!firstLoad)
            tracker.setScreenName(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registerReceiver call in onResume(); the receiver is created again on each onResume().
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        // Cancels the most recent update, then drops the preference listener registered in onCreateView(...).
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    /**
     * doInBackground runs loadData on a background thread. publishProgress then delivers refreshUi
     * on the main thread, so updateChart touches views only there. A full reload runs when the
     * date changed or the data is stale; otherwise only today is recomputed.
     */
    private class UpdateTask extends AsyncTask<Void, String, Void> {

        protected void onPreExecute() {
        }

        protected Void loadData(Void... param) {
            if (isDayChanged() || dataStale) {
                loadWeek();
                // Published with no status strings; refreshUi does not read them.
                publishProgress();
                // Cleared after the full reload has been published, so the next task takes the
                // computeTotals path unless the day changes or the flag is set again.
                dataStale = false;
            } else {
                computeTotals();
                // Publishes after computeTotals so the chart shows the new totals for today.
                publishProgress();
            }

            return null;
        }

        protected void onLoaded(Void result) {
        }

        protected void refreshUi(String... status) {
            // only update the views while the fragment is added
            if (isAdded())
                updateChart();
        }

        @Override
        protected Void doInBackground(Void... param) {
            return loadData(param);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        @Override
        protected void onProgressUpdate(String... status) {
            refreshUi(status);
        }

    }
}
