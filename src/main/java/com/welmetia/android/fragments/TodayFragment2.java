/*
 * Shows today's activity as a four-slice progress arc and a 24-hour stacked column chart, with
 * yesterday drawn as a filled line and the goal as a dashed line. Each reload makes a
 * DataLoadTask. On a background thread it runs loadData, which reads today's and yesterday's
 * hourly measurements for the current goal type and writes the hourly, cumulative, yesterday,
 * totals and percentage fields. On the UI thread it then runs updateChart, which turns those
 * fields into animation targets. Reloads come from onResume, the UPDATE_UI broadcast, a page
 * change (which sets the goal type) and a tap on the chart (which flips the cumulative view).
 * onCreateView must build the 24 columns and two lines before any updateChart, because updateChart
 * only retargets them by index.
 */
package com.welmetia.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.android.circularprogress.ArcProgress;
import com.android.circularprogress.Slice;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.dialogs.Dialogs;
import com.welmetia.android.model.ActivityTotals;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.stats.UserProfile.GoalType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import me.relex.circleindicator.CircleIndicator;

public class TodayFragment2 extends Fragment {

    /**
     * Holds only the most recently started load, so onDestroyView can cancel that one task.
     */
    private DataLoadTask loadTask;
    private Context context;
    private ComboLineColumnChartView chart;
    private View rootView;
    private Tracker tracker;

    private ArcProgress arcProgress;
    private ImageButton infoButton;

    /**
     * Set by setUserVisibleHint and cleared by startInfoSpin once the info button has spun.
     */
    private boolean spinPending = false;

    private BroadcastReceiver updateReceiver;

    private HourMeasurementRepo measurementRepo;

    /**
     * Goal type that picks which figures loadData reads. It comes from UserProfile in onCreateView
     * and is then replaced by the page selected in the pager.
     */
    private GoalType mode;
    /**
     * True shows running totals since midnight with a goal line. False shows each hour on its own.
     * Persisted through ActivityUtils whenever a tap toggles it.
     */
    private boolean cumulative;
    /**
     * Decided by ActivityUtils.hasStepSensor, it makes the pager show a third page (steps) instead
     * of two.
     */
    private boolean showExtraPage;

    /**
     * Goal for the current mode as returned by UserProfile. In TIME mode it is compared with
     * summed active seconds and only converted to minutes for the chart line.
     */
    private int goal;
    private int goalColor;
    private int transparentColor;
    private int neatColor;
    private int walkingColor;
    private int runningColor;
    private int cyclingColor;

    /**
     * One entry per hour of the day, indexed by HOUR_OF_DAY. onCreateView fills both arrays before
     * the first load, so updateChart never reads a null entry.
     */
    private ActivityTotals[] hourlyData = new ActivityTotals[24];
    private ActivityTotals[] cumulativeData = new ActivityTotals[24];

    /**
     * Yesterday's value per hour and its running sum, drawn as the filled line whatever the
     * current hour is.
     */
    private float[] yesterdayHourly = new float[24];
    private float[] yesterdayCumulative = new float[24];

    /**
     * Sums of today's per-activity figures up to the current hour, shown by the four activity
     * buttons through formatSummary.
     */
    private ActivityTotals totals = new ActivityTotals(true);

    private boolean firstLoad = true;

    /**
     * Arc slice sizes in the order cycling, NEAT, walking, running, matching the slices built in
     * onCreateView and the subcolumn order in updateChart.
     */
    private Float[] percentages = new Float[4];

    /**
     * Update the chart with the current data.
     */
    private void updateChart() {
        System.nanoTime();

        // In TIME mode the goal line goes through secondsToMinutes, the same conversion loadData
        // applies to yesterday's values. This keeps the line and the curve in one unit.
        int currentLimit = goal;
        // Example: a goal of 1800 seconds becomes a line at 30 if secondsToMinutes divides by
        // sixty.
        if (mode == GoalType.TIME) {
            currentLimit = (int) ActivityUtils.secondsToMinutes(goal);
        }

        int animationTime = 1000;
        // Both lists were built in onCreateView with 24 columns of four subcolumns each and two
        // lines (yesterday first, goal second). The get calls below rely on those sizes and that
        // order.
        final List<Column> columns = chart.getComboLineColumnChartData().getColumnChartData().getColumns();
        final List<Line> lineSeries = chart.getComboLineColumnChartData().getLineChartData().getLines();
        final List<PointValue> yesterdayCurve = lineSeries.get(0).getValues();
        final List<PointValue> goalCurve = lineSeries.get(1).getValues();

        // Draw the bars
        for (int i = 0; i < 24; i++) {
            PointValue yesterdayPoint;
            PointValue goalPoint;
            // Setting targets rather than values lets startDataAnimation below animate each bar
            // from its current height to the new one.
            final List<SubcolumnValue> subColumnValues = columns.get(i).getValues();

            yesterdayPoint = yesterdayCurve.get(i);
            goalPoint = goalCurve.get(i);

            if (cumulative()) {
                // Entries with placeholder set get four zero-height transparent subcolumns. Only
                // the yesterday point is still updated.
                if (cumulativeData[i].placeholder) {
                    subColumnValues.get(0).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(1).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(2).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(3).setTarget(0.0f).setColor(transparentColor);
                    yesterdayPoint.setTarget(i, yesterdayCumulative[i]);
                } else {
                    // TIME mode reads through the getters while the other modes read the raw
                    // fields. Subcolumn 0 to 3 stay cycling, NEAT, walking and running in every
                    // branch, in the same order as the arc slices.
                    if (mode == GoalType.TIME) {
                        subColumnValues.get(0).setTarget(cumulativeData[i].getCycling()).setColor(cyclingColor);
                        subColumnValues.get(1).setTarget(cumulativeData[i].getNeat()).setColor(neatColor);
                        subColumnValues.get(2).setTarget(cumulativeData[i].getWalking()).setColor(walkingColor);
                        subColumnValues.get(3).setTarget(cumulativeData[i].getRunning()).setColor(runningColor);
                    } else {
                        subColumnValues.get(0).setTarget(cumulativeData[i].cycling).setColor(cyclingColor);
                        subColumnValues.get(1).setTarget(cumulativeData[i].neat).setColor(neatColor);
                        subColumnValues.get(2).setTarget(cumulativeData[i].walking).setColor(walkingColor);
                        subColumnValues.get(3).setTarget(cumulativeData[i].running).setColor(runningColor);
                    }
                    yesterdayPoint.setTarget(i, yesterdayCumulative[i]);
                }
                // Every hour gets the same target, so the goal draws as a flat dashed line across
                // the day.
                goalPoint.setTarget(i, currentLimit);

            } else {
                if (hourlyData[i].placeholder) {
                    subColumnValues.get(0).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(1).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(2).setTarget(0.0f).setColor(transparentColor);
                    subColumnValues.get(3).setTarget(0.0f).setColor(transparentColor);
                    yesterdayPoint.setTarget(i, yesterdayHourly[i]);
                } else {
                    if (mode == GoalType.TIME) {
                        subColumnValues.get(0).setTarget(hourlyData[i].getCycling()).setColor(cyclingColor);
                        subColumnValues.get(1).setTarget(hourlyData[i].getNeat()).setColor(neatColor);
                        subColumnValues.get(2).setTarget(hourlyData[i].getWalking()).setColor(walkingColor);
                        subColumnValues.get(3).setTarget(hourlyData[i].getRunning()).setColor(runningColor);
                    } else {
                        subColumnValues.get(0).setTarget(hourlyData[i].cycling).setColor(cyclingColor);
                        subColumnValues.get(1).setTarget(hourlyData[i].neat).setColor(neatColor);
                        subColumnValues.get(2).setTarget(hourlyData[i].walking).setColor(walkingColor);
                        subColumnValues.get(3).setTarget(hourlyData[i].running).setColor(runningColor);
                    }
                    yesterdayPoint.setTarget(i, yesterdayHourly[i]);
                }
                // In the hourly view the goal points drop to zero, and the line is also made
                // transparent just below.
                goalPoint.setTarget(i, 0.0f);
            }
        }

        if (cumulative()) {
            lineSeries.get(1).setColor(goalColor);
        } else {
            lineSeries.get(1).setColor(transparentColor);
        }
        chart.startDataAnimation(animationTime);

        // The percentages array is passed in slice order. Its values were scaled in loadData
        // against max(total, goal), so the arc is full once the goal is reached.
        arcProgress.animateSlices(animationTime, 0, percentages);

    }


    /**
     * Runs at most once per pending request, since the flag is cleared after starting. It is
     * called both from setUserVisibleHint and from onResume. Whichever comes when infoButton exists starts the spin.
     */
    private void startInfoSpin() {
        // If setUserVisibleHint arrives before onCreateView, infoButton is still null and the flag
        // survives until onResume. A later hint of false clears it, so a page that is already
        // hidden does not spin.
        if (spinPending && infoButton != null) {
            Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            infoButton.startAnimation(rotation);
            spinPending = false;
        }
    }

    private boolean cumulative() {
        return this.cumulative;
    }

    /**
     * Make the arc completely empty if time is below one minute
     */
    private float clampShortTime(float value) {
        // Applies to every allocation in TIME mode, so an activity with 45 seconds gets an empty
        // slice, while one with 60 or more keeps its share. Other modes pass the value through
        // unchanged.
        if (mode == GoalType.TIME && value < 60) {
            return 0.0f;
        }

        return value;
    }

    /**
     * Load data from database.
     */
    private void loadData() {
        System.nanoTime();

        // loadData runs on the DataLoadTask background thread. It writes the fields that
        // updateChart later reads on the UI thread after publishProgress.
        goal = UserProfile.getGoal(context, mode);

        Calendar today = Calendar.getInstance();
        int currentHour = today.get(Calendar.HOUR_OF_DAY);

        float totalCalories = 0.0f;
        int totalActivityTime = 0;
        int totalSteps = 0;

        float cyclingAllocation = 0.0f;
        float neatAllocation = 0.0f;
        float walkingAllocation = 0.0f;
        float runningAllocation = 0.0f;

        double restingRate = ActivityUtils.getBasalMetabolicRate(context);

        // The repository result is copied into a new list before iterating. Arrays of 25 below are
        // indexed by HOUR_OF_DAY, which only ranges from 0 to 23.
        List<HourMeasurement> todayMeasurements = new ArrayList<>(measurementRepo.getToday());

        ActivityTotals[] todaysData = new ActivityTotals[25];

        HourMeasurement sample;
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < todayMeasurements.size(); i++) {
            sample = todayMeasurements.get(i);

            calendar.setTime(sample.getTimestamp());

            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Rows stamped with an hour after the current one are left out of both the bars and
            // the totals.
            if (hour > currentHour) {
                continue;
            }

            // The three totals feed the arc's scale in the switch after the hour loop. The four
            // allocations become the slice sizes.
            totalCalories += ActivityUtils.getTotalCalories(sample, restingRate);
            totalActivityTime += sample.getActiveSeconds();
            totalSteps += sample.getTotalSteps();

            // If two rows share an hour, todaysData keeps the later one, while the allocations and
            // totals add both.
            switch (mode) {
                case CALORIES:
                    // The constructor takes (neat, walking, running, cycling). Calories are
                    // truncated to int per hour for the bars, while the allocations keep the float
                    // values.
                    todaysData[hour] = new ActivityTotals(
                            (int) ActivityUtils.getSedentaryCalories(sample, restingRate),
                            (int) ActivityUtils.getWalkingCalories(sample, restingRate),
                            (int) ActivityUtils.getRunningCalories(sample, restingRate),
                            (int) ActivityUtils.getBicycleCalories(sample, restingRate));
                    neatAllocation += ActivityUtils.getSedentaryCalories(sample, restingRate);
                    walkingAllocation += ActivityUtils.getWalkingCalories(sample, restingRate);
                    runningAllocation += ActivityUtils.getRunningCalories(sample, restingRate);
                    cyclingAllocation += ActivityUtils.getBicycleCalories(sample, restingRate);
                    break;
                case TIME:
                    todaysData[hour] = new ActivityTotals(
                            sample.getNEAT(),
                            sample.getWalking(),
                            sample.getRunning(),
                            sample.getOnBicycle());
                    neatAllocation += sample.getNEAT();
                    walkingAllocation += sample.getWalking();
                    runningAllocation += sample.getRunning();
                    cyclingAllocation += sample.getOnBicycle();
                    break;
                case STEPS:
                    // Steps have no cycling share, so cycling is zero here and cyclingAllocation
                    // stays at zero, leaving that slice empty.
                    todaysData[hour] = new ActivityTotals(
                            sample.getNeatSteps(),
                            sample.getWalkingSteps(),
                            sample.getRunningSteps(),
                            0);
                    neatAllocation += sample.getNeatSteps();
                    walkingAllocation += sample.getWalkingSteps();
                    runningAllocation += sample.getRunningSteps();
                    break;
            }

        }
        List<HourMeasurement> yesterdayMeasurements = new ArrayList<>(measurementRepo.getYesterday());

        float yesterdayData[] = new float[25];

        HourMeasurement yesterdaySample;
        Calendar yesterdayCalendar = Calendar.getInstance();
        for (int i = 0; i < yesterdayMeasurements.size(); i++) {
            yesterdaySample = yesterdayMeasurements.get(i);

            yesterdayCalendar.setTime(yesterdaySample.getTimestamp());

            int hour = yesterdayCalendar.get(Calendar.HOUR_OF_DAY);

            // Yesterday stores one total per hour for the line: total calories, active time in
            // minutes, or total steps. A second row for the same hour overwrites the first.
            switch (mode) {
                case CALORIES:
                    yesterdayData[hour] = ActivityUtils.getTotalCalories(yesterdaySample, restingRate);
                    break;
                case TIME:
                    yesterdayData[hour] = ActivityUtils.secondsToMinutes(yesterdaySample.getActiveSeconds());
                    break;
                case STEPS:
                    yesterdayData[hour] = yesterdaySample.getTotalSteps();
                    break;
            }
        }

        int neatBarValue = 0;
        int walkingBarValue = 0;
        int runningBarValue = 0;
        int cyclingBarValue = 0;

        int amount = 0;

        ActivityTotals values;
        for (int i = 0; i < 24; i++) {
            // Hours up to now build running sums for the cumulative view. Example: NEAT of 10 at
            // hour 8 and 5 at hour 9 gives cumulative NEAT 15 at hour 9, and an hour with no row
            // repeats the previous sum.
            if (i <= currentHour) {
                values = todaysData[i];

                if (values != null) {
                    neatBarValue += values.neat;
                    walkingBarValue += values.walking;
                    runningBarValue += values.running;
                    cyclingBarValue += values.cycling;

                    hourlyData[i] = todaysData[i];
                } else {
                    // An hour up to now with no row gets ActivityTotals(false), unlike the
                    // ActivityTotals(true) used for hours still to come.
                    hourlyData[i] = new ActivityTotals(false);
                }

                cumulativeData[i] = new ActivityTotals(neatBarValue, walkingBarValue, runningBarValue, cyclingBarValue);

            } else {
                cumulativeData[i] = new ActivityTotals(true);
                hourlyData[i] = new ActivityTotals(true);
            }

            // The running sum is truncated to int at each step. Example: 10 plus 2.7 stores 12,
            // and the lost fraction is not carried to later hours.
            amount = (int) (amount + yesterdayData[i]);
            yesterdayCumulative[i] = amount;
            yesterdayHourly[i] = yesterdayData[i];
        }

        // These sums hold the bar values summed up to the current hour, so in CALORIES mode they
        // are the per-hour truncated figures rather than the float allocations.
        totals = new ActivityTotals(neatBarValue, walkingBarValue, runningBarValue, cyclingBarValue);
        float top = 1.0f;

        // The scale is the larger of today's total and the goal. Example: goal 10000 steps with
        // 4000 walked gives top 10000, so walking 3000 becomes 30 percent. At 12000 steps top is
        // 12000 and the slices fill the arc.
        switch (mode) {
            case TIME:
                top = totalActivityTime > goal ? totalActivityTime : goal;
                break;
            case CALORIES:
                top = totalCalories > goal ? totalCalories : goal;
                break;
            case STEPS:
                top = totalSteps > goal ? totalSteps : goal;
                break;
        }

        percentages[0] = clampShortTime(cyclingAllocation) / top * 100;
        percentages[1] = clampShortTime(neatAllocation) / top * 100;
        percentages[2] = clampShortTime(walkingAllocation) / top * 100;
        percentages[3] = clampShortTime(runningAllocation) / top * 100;

    }

    /**
     * Format an amount of today's activity for the information dialogs.
     */
    private String formatSummary(int amount) {
        String summary = "";

        switch (mode) {
            case TIME:
                // TIME passes the raw amount to ActivityUtils.formatGoalWithLabel. CALORIES and
                // STEPS print it as an integer in the default locale.
                summary = ActivityUtils.formatGoalWithLabel(amount, true, "today");
                break;
            case CALORIES:
                summary = String.format(Locale.getDefault(), "%d calories today", amount);
                break;
            case STEPS:
                summary = String.format(Locale.getDefault(), "%d steps today", amount);
                break;

        }

        return summary;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.today_fragment, container, false);

        setHasOptionsMenu(true);

        // The Context is kept in a field and used later by loadData, the receiver and the
        // listeners.
        context = getContext();

        tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerId.APP_TRACKER);

        // Read before the pager gets its adapter, because getCount uses it to decide whether the
        // steps page exists.
        showExtraPage = ActivityUtils.hasStepSensor(context);
        measurementRepo = new HourMeasurementRepo(context);

        arcProgress = (ArcProgress) rootView.findViewById(R.id.progress);
        chart = (ComboLineColumnChartView) rootView.findViewById(R.id.chartToday);
        infoButton = (ImageButton) rootView.findViewById(R.id.btnInformation);

        ImageButton neatButton = (ImageButton) rootView.findViewById(R.id.btnNEAT);
        ImageButton walkingButton = (ImageButton) rootView.findViewById(R.id.btnWalking);
        ImageButton runningButton = (ImageButton) rootView.findViewById(R.id.btnRunning);
        ImageButton cyclingButton = (ImageButton) rootView.findViewById(R.id.btnCycling);

        transparentColor = ContextCompat.getColor(context, R.color.Transparent);

        goalColor = ContextCompat.getColor(context, R.color.Goal);
        neatColor = ContextCompat.getColor(context, R.color.NEAT);
        walkingColor = ContextCompat.getColor(context, R.color.Walking);
        runningColor = ContextCompat.getColor(context, R.color.Running);
        cyclingColor = ContextCompat.getColor(context, R.color.Cycling);

        int yesterdayColor = ContextCompat.getColor(context, R.color.Yesterday);
        int gridColor = ContextCompat.getColor(context, R.color.Grey54);

        mode = UserProfile.getGoalType(context);

        // The maximum of 100 matches loadData's percentages. The four slices start empty in the
        // order cycling, NEAT, walking, running that percentages and the subcolumns follow.
        arcProgress.setMax(100.0f);
        arcProgress.setShowPercentage(0.0f);

        List<Slice> slices = new ArrayList<>();
        slices.add(new Slice(cyclingColor, 0.0f));
        slices.add(new Slice(neatColor, 0.0f));
        slices.add(new Slice(walkingColor, 0.0f));
        slices.add(new Slice(runningColor, 0.0f));
        arcProgress.setSlices(slices);
        arcProgress.animateProgress(0, 0);

        chart.setZoomEnabled(false);
        chart.setInteractive(true);
        chart.setValueSelectionEnabled(false);
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lifting toggles the view, so one tap flips it once. The choice
                // is saved before reloading, and returning false leaves the event to the chart's
                // own handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cumulative = !cumulative();

                    ActivityUtils.setCumulativeChart(context, cumulative);

                    loadTask = new DataLoadTask();
                    loadTask.execute();
                }

                return false;
            }
        });

        // Read after the touch listener is set. onResume rereads it before each load.
        cumulative = ActivityUtils.isCumulativeChart(context);

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getChildFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mode = GoalType.TIME;
                        break;
                    case 1:
                        mode = GoalType.CALORIES;
                        break;
                    case 2:
                        mode = GoalType.STEPS;
                        break;
                    default:
                        mode = GoalType.TIME;
                        break;
                }

                loadTask = new DataLoadTask();
                loadTask.execute();
            }
        });

        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // Selects the page matching the stored goal type. Moving to page 1 or 2 fires
        // onPageSelected and starts a load, whose updateChart step runs on the UI thread only
        // after this method has returned and the chart data is set.
        switch (mode) {
            case TIME:
                pager.setCurrentItem(0);
                break;
            case CALORIES:
                pager.setCurrentItem(1);
                break;
            case STEPS:
                pager.setCurrentItem(2);
                break;
        }

        final List<Column> columns;
        final List<Line> lineSeries;
        final List<AxisValue> axisValues;
        final List<PointValue> yesterdayCurve;
        final List<PointValue> goalCurve;

        columns = new ArrayList<>();
        lineSeries = new ArrayList<>();

        axisValues = new ArrayList<>();

        yesterdayCurve = new ArrayList<>();
        goalCurve = new ArrayList<>();


        // Create columns
        for (int i = 0; i < 24; i++) {
            List<SubcolumnValue> subColumnValues = new ArrayList<>();

            // Four subcolumns per column match the four activities that updateChart sets by index.
            // The starting grey is replaced by the activity colours on the first update.
            subColumnValues.add(new SubcolumnValue(0.0f, gridColor));
            subColumnValues.add(new SubcolumnValue(0.0f, gridColor));
            subColumnValues.add(new SubcolumnValue(0.0f, gridColor));
            subColumnValues.add(new SubcolumnValue(0.0f, gridColor));

            columns.add(new Column(subColumnValues));
            yesterdayCurve.add(new PointValue(i, 0.0f));
            goalCurve.add(new PointValue(i, 0.00f));

            // Only 6, 12 and 18 get labels. Every other hour gets an empty label so the axis still
            // has one entry per column.
            switch (i) {
                case 6:
                    axisValues.add(new AxisValue(i, "06:00".toCharArray()));
                    break;
                case 12:
                    axisValues.add(new AxisValue(i, "12:00".toCharArray()));
                    break;
                case 18:
                    axisValues.add(new AxisValue(i, "18:00".toCharArray()));
                    break;
                default:
                    axisValues.add(new AxisValue(i, "".toCharArray()));
                    break;
            }

            // Placeholders for all 24 hours, so that updateChart can index both arrays before any
            // load finishes.
            hourlyData[i] = new ActivityTotals(true);
            cumulativeData[i] = new ActivityTotals(true);
        }

        // The yesterday series is drawn as a filled area with no stroke or points, behind the
        // stacked bars.
        Line yesterdayLine = new Line(yesterdayCurve)
                .setCubic(false)
                .setHasLines(true)
                .setHasPoints(false)
                .setStrokeWidth(0)
                .setFilled(true)
                .setColor(yesterdayColor);
        yesterdayLine.setPathEffect(new PathEffect());
        lineSeries.add(yesterdayLine);

        // The goal line starts transparent and dashed with 10 on and 20 off. updateChart gives it
        // the goal colour only in the cumulative view.
        Line goalLine = new Line(goalCurve)
                .setHasPoints(false)
                .setStrokeWidth(2)
                .setColor(transparentColor);
        goalLine.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        lineSeries.add(goalLine);


        ColumnChartData columnData = new ColumnChartData(columns);
        columnData.setStacked(true);
        ComboLineColumnChartData newData = new ComboLineColumnChartData(columnData
                , new LineChartData(lineSeries));
        newData.setAxisXBottom(new Axis(axisValues).setTextColor(gridColor));
        newData.setAxisYLeft(new Axis().setHasLines(true)
                .setTextColor(gridColor)
                .setAutoGenerated(true)
                .setInside(true));

        chart.setComboLineColumnChartData(newData);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "";

                // The dialog text depends on the current view and puts in the unit for the current
                // mode.
                if (cumulative()) {
                    message = String.format(Locale.getDefault(),
                            getString(R.string.today_information_cumulative),
                            UserProfile.getGoalUnit(mode));
                } else {
                    message = String.format(Locale.getDefault(),
                            getString(R.string.today_information_non_cumulative),
                            UserProfile.getGoalUnit(mode));
                }

                Dialogs.showMessage(context, getResources().getString(R.string.information), message);

                tracker.send(new HitBuilders.EventBuilder("Click", "Information").build());
            }
        });

        neatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subtitle shows today's NEAT sum from the last load, formatted for the
                // current mode.
                Dialogs.showMessageWithSubtitle(context, "NEAT", getString(R.string.neat_information), formatSummary(totals.neat));

                tracker.send(new HitBuilders.EventBuilder("Click", "Today_NEAT").build());
            }
        });

        walkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog pattern for walking, using totals.walking.
                Dialogs.showMessageWithSubtitle(context, "Walking", getString(R.string.walking_information), formatSummary(totals.walking));

                tracker.send(new HitBuilders.EventBuilder("Click", "Today_Walking").build());
            }
        });

        runningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog pattern for running, using totals.running.
                Dialogs.showMessageWithSubtitle(context, "Running", getString(R.string.running_information), formatSummary(totals.running));

                tracker.send(new HitBuilders.EventBuilder("Click", "Today_Running").build());
            }
        });

        cyclingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog pattern for cycling. In STEPS mode totals.cycling is zero.
                Dialogs.showMessageWithSubtitle(context, "Cycling", getString(R.string.cycling_information), formatSummary(totals.cycling));

                tracker.send(new HitBuilders.EventBuilder("Click", "Today_Cycling").build());
            }
        });

        // onResume sends the screen hit only while this flag is false.
        firstLoad = false;

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Records whether this page is shown. startInfoSpin then spins the info button at once if
        // the view already exists.
        spinPending = isVisibleToUser;

        startInfoSpin();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each onResume, and onPause unregisters it. The two must stay paired,
        // because unregistering a receiver that is not registered throws.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTask = new DataLoadTask();
                loadTask.execute();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welmetia.android.UPDATE_UI");
        context.registerReceiver(updateReceiver, filter);

        // The stored chart mode is reread on each resume so a value saved while paused is used
        // before the load starts.
        cumulative = ActivityUtils.isCumulativeChart(context);

        // execute() runs tasks one after another on AsyncTask's default serial executor, so
        // overlapping reloads run loadData in turn rather than at once.
        loadTask = new DataLoadTask();
        loadTask.execute();

        startInfoSpin();

        if (!firstLoad) {
            tracker.setScreenName(this.getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume. Each pause removes the receiver made by the
        // latest resume.
        context.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {

        // cancel(true) marks the task cancelled, and a cancelled AsyncTask does not deliver
        // publishProgress. Older tasks no longer held in loadTask are not cancelled here.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Splits each reload across two threads: loadData in the background and updateChart on the UI
     * thread. Progress is used instead of onPostExecute to make that hop.
     */
    private class DataLoadTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            loadData();

            // The empty array carries no data. It only schedules onProgressUpdate on the UI
            // thread, where the chart may be touched.
            publishProgress(new String[]{});

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // updateChart runs only while isAdded() is true.
            if (isAdded()) {
                updateChart();
            }

        }

        @Override
        protected void onPostExecute(Void value) {
        }
    }

    /**
     * Pages hold the headers for the three modes in the same order onPageSelected maps positions
     * to GoalType.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    // Pager positions 0, 1 and 2 map to these fragments, in the same order
                    // onPageSelected maps them to TIME, CALORIES and STEPS.
                    fragment = ActiveTimeFragment.newInstance();
                    break;
                case 1:
                    fragment = TodayFragment.newInstance();
                    break;
                case 2:
                    fragment = StepsFragment.newInstance();
                    break;
                default:
                    // Not reached while getCount returns at most 3. A plain empty Fragment is
                    // returned for any other position.
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Without a step sensor only positions 0 and 1 exist, so the steps page is
            // unreachable.
            return showExtraPage ? 3 : 2;
        }
    }
}
