/*
 * Builds a dialog that summarises one day of activity. It loads that day's hour measurements and
 * turns each one into four activity amounts (cycling, NEAT, walking, running) in the day's measure
 * type. These amounts are kept both per hour and as running totals from midnight. The constructor
 * does all loading and view setup, then calls configureChart to build a 24-column stacked chart
 * with zeroed values and updateChart to animate the columns toward either the hourly or the
 * running totals. A tap on the chart flips the mode, stores it through ActivityUtils and calls
 * updateChart again, so both chart methods depend on the two totals arrays filled once in the
 * constructor.
 */
package com.welmetia.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.flatprogress.FlatProgress;
import com.android.flatprogress.Slice;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.model.ActivityTotals;
import com.welmetia.android.model.DaySummary;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;

import java.text.SimpleDateFormat;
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

public class DayDialog {

	/**
	 * Created in the constructor; both the OK button and show act on this one instance.
	 */
	private AlertDialog dialog;
	private Context context;
    private ComboLineColumnChartView chart;
    private DaySummary dayInfo;
    /**
     * True when the chart shows running totals from midnight, false when it shows each hour on its
     * own; every tap on the chart flips it.
     */
    private boolean cumulative;

    /**
     * Colours are read from resources once so configureChart and updateChart can reuse them; the
     * four activity colours also fix the subcolumn and slice order of cycling, NEAT, walking,
     * running.
     */
    private int goalColor;
    private int greyColor;
    private int transparentColor;
    private int cyclingColor;
    private int neatColor;
    private int walkingColor;
    private int runningColor;

	/**
	 * All setup happens here, so the dialog is complete before show is called; summary supplies
	 * the day offset, measure type, goal, labels and calories text.
	 */
	public DayDialog(Context context, DaySummary summary) {

		final TextView txtTitle, txtTotalActivity, txtCalories, txtSteps, txtDistance, txtDistanceHeading;
        final FlatProgress progressToday;
        final LinearLayout layoutSteps;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.day_dialog, null);

		AlertDialog.Builder dlgAlert;
		dlgAlert = new AlertDialog.Builder(context);
		dlgAlert.setView(dialogLayout);
		dialog = dlgAlert.create();

        // The context is cast to Activity and its application to MyApplication, so any other
        // context throws ClassCastException here.
        MyApplication app = (MyApplication)((Activity)context).getApplication();
        Tracker tracker = app.getTracker(MyApplication.TrackerId.APP_TRACKER);

		this.context = context;
		final HourMeasurementRepo repo = new HourMeasurementRepo(this.context);

        Calendar calDate = Calendar.getInstance();
        // position is added to today's date as a number of days, so an offset of -1 yields the day
        // before, and Calendar handles month and year rollover; the same offset selects the
        // measurements below.
        calDate.add(Calendar.DAY_OF_MONTH, summary.position);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());

        // Configure controls
		txtTitle = (TextView)dialogLayout.findViewById(R.id.txtTitle);
        // The upper-cased, locale-formatted date goes only to the analytics event; the title shows
        // the summary's own label.
        String dateString = sdf.format(calDate.getTime()).toUpperCase();
        txtTitle.setText(summary.dateLabel);
        tracker.send(
                new HitBuilders.EventBuilder(
                        "Date",  dateString
                ).build());

		chart = (ComboLineColumnChartView)dialogLayout.findViewById(R.id.chartDate);

		txtTotalActivity = (TextView)dialogLayout.findViewById(R.id.txtTotalActivity);
		progressToday= (FlatProgress)dialogLayout.findViewById(R.id.progressToday);
        layoutSteps = (LinearLayout)dialogLayout.findViewById(R.id.layoutSteps);
        txtCalories = (TextView)dialogLayout.findViewById(R.id.txtCalories);
        txtDistance = (TextView)dialogLayout.findViewById(R.id.txtDistance);
        txtDistanceHeading = (TextView)dialogLayout.findViewById(R.id.txtDistanceHeading);
        txtSteps = (TextView)dialogLayout.findViewById(R.id.txtSteps);

        // Initialize settings
        transparentColor = ContextCompat.getColor(this.context, R.color.Transparent);
        goalColor = ContextCompat.getColor(this.context, R.color.Goal);
        greyColor = ContextCompat.getColor(this.context, R.color.Grey54);
        neatColor = ContextCompat.getColor(this.context, R.color.NEAT);
        walkingColor = ContextCompat.getColor(this.context, R.color.Walking);
        runningColor = ContextCompat.getColor(this.context, R.color.Running);
        cyclingColor = ContextCompat.getColor(this.context, R.color.Cycling);

        // The chart mode is kept in the cumulative-chart flag of ActivityUtils, so each dialog opens
        // in whichever mode was last chosen.
        cumulative = ActivityUtils.isCumulativeChart(this.context);

        // Save day info
        dayInfo = summary;

        // Initialize collections
        for(int index = 0; index < 24; index++) {
            // Gives every hour an object even when no measurement falls in it, because the summing
            // loop below reads all 24 slots.
            hourlyTotals[index] = new ActivityTotals(true);
            cumulativeTotals[index] = new ActivityTotals(true);
        }

        // The listener is attached before configureChart runs, but no tap can arrive before show
        // is called.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift toggles the mode, so one tap flips it once instead of on
                // every move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Toggle cumulative view
                    cumulative = !cumulative;

                    // Save preference
                    ActivityUtils.setCumulativeChart(DayDialog.this.context, cumulative);
                    updateChart();
                }
                // Returning false leaves the event unconsumed, so the chart still handles the
                // touch itself.
                return false;
            }
        });

        // Initialize totals for day
        List<HourMeasurement> measurements = repo.getDay(summary.position);
        HourMeasurement measurement;
        int seconds, steps, hour;
        // seconds and steps add up over all of the day's measurements, whatever the measure type;
        // they feed the activity time text and the steps and distance row.
        seconds = steps = 0;

        // The basal metabolic rate is read once and passed to each calorie conversion below.
        double bmr = ActivityUtils.getBasalMetabolicRate(this.context);
        Calendar cal;

        for(int index = 0; index < measurements.size(); index++) {
            measurement = measurements.get(index);
            cal = Calendar.getInstance();
            cal.setTime(measurement.getTimestamp());
            // Measurements are bucketed by local hour, 0 to 23; a later measurement with the same
            // hour overwrites that slot instead of adding to it.
            hour = cal.get(Calendar.HOUR_OF_DAY);
            seconds += measurement.getActiveSeconds();
            steps += measurement.getTotalSteps();

            // The measure type chooses which four amounts fill the hour slot; any other type
            // leaves the slot as it was initialised.
            switch (summary.measureType) {
                case TIME:

                    hourlyTotals[hour] = new ActivityTotals(
                            measurement.getNEAT(),
                            measurement.getWalking(),
                            measurement.getRunning(),
                            measurement.getOnBicycle()
                    );
                    break;
                case CALORIES:

                    // Calorie values are cast to int and so truncated, e.g. 12.8 becomes 12.
                    hourlyTotals[hour] = new ActivityTotals(

                            (int)ActivityUtils.getSedentaryCalories(measurement, bmr),
                            (int)ActivityUtils.getWalkingCalories(measurement, bmr),
                            (int)ActivityUtils.getRunningCalories(measurement, bmr),
                            (int)ActivityUtils.getBicycleCalories(measurement, bmr)
                    );
                    break;
                case STEPS:

                    // STEPS has no cycling count, so the cycling share is always 0 in this mode.
                    hourlyTotals[hour] =  new ActivityTotals(
                            measurement.getNeatSteps(),
                            measurement.getWalkingSteps(),
                            measurement.getRunningSteps(),
                            0
                    );
                    break;
                default:
                    break;
            }
        }

        // When the loop below ends, these hold the whole day's total per activity, which the
        // progress slices use.
        int currentNeat = 0;
        int currentWalking = 0;
        int currentRunning = 0;
        int currentBicycle = 0;

        // Initialize current hour and cumulative totals array
        for(int i = 0; i < 24; i++) {

            // Each cumulative entry is the sum from hour 0 through hour i; e.g. NEAT of 5 at hour
            // 0 and 3 at hour 1 gives cumulative 5 and then 8.
            ActivityTotals totals = hourlyTotals[i];
            currentNeat += totals.neat;
            currentWalking += totals.walking;
            currentRunning += totals.running;
            currentBicycle += totals.cycling;

            cumulativeTotals[i] = new ActivityTotals(
                    currentNeat,
                    currentWalking,
                    currentRunning,
                    currentBicycle
            );
        }

        // Update progress
        progressToday.setShowPercentage(0);
        // The bar's maximum comes from the day summary, and the slices below are day totals in the
        // same measure type.
        progressToday.setMax(dayInfo.getMaximum());

        List<Slice> slices = new ArrayList<Slice>();
        // Slices follow the chart's cycling, NEAT, walking, running order, so each activity keeps
        // the same colour in both views.
        slices.add(new Slice(cyclingColor, currentBicycle));
        slices.add(new Slice(neatColor, currentNeat));
        slices.add(new Slice(walkingColor, currentWalking));
        slices.add(new Slice(runningColor, currentRunning));
        progressToday.animateSlices(slices, 1000, 100);

        // With no steps, the whole steps and distance row is hidden instead of showing zeros.
        if (steps > 0) {
            txtSteps.setText(String.format(Locale.getDefault(), "%d", steps));
            if (ActivityUtils.isMetric(this.context)) {
                txtDistanceHeading.setText("DISTANCE (km)");
            } else {
                txtDistanceHeading.setText("DISTANCE (miles)");
            }
            // ActivityUtils derives the distance from the step count, and it is shown with two
            // decimals in the unit named by the heading.
            txtDistance.setText(String.format(Locale.getDefault(), "%.2f", ActivityUtils.getDistance(this.context, steps)));
        } else {
            layoutSteps.setVisibility(View.GONE);
        }

        txtCalories.setText(summary.caloriesText);
        // Activity time is the summed active seconds and does not depend on the measure type.
        txtTotalActivity.setText(ActivityUtils.formatDuration(seconds));

		Button btnOK = (Button)dialogLayout.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}});

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            btnOK.setStateListAnimator(null);

        // configureChart must run first, because updateChart edits the columns and lines it
        // creates rather than making new ones.
        configureChart();
        updateChart();
	}

    /**
     * Builds the chart structure once: 24 stacked columns of four zero subcolumns and two lines of
     * 24 zero points. updateChart can then animate from zero by setting targets.
     */
    private void configureChart() {

        // Disable zoom and value selection
        chart.setZoomEnabled(false);
        chart.setInteractive(true);
        chart.setValueSelectionEnabled(false);

        List<Column> columns = new ArrayList<Column>();
        List<Line> lines = new ArrayList<Line>();

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> entries = new ArrayList<PointValue>();
        List<PointValue> goalEntries = new ArrayList<PointValue>();
        List<SubcolumnValue> values;

        for (int i = 0; i < 24; ++i) {

            // x-axis
            switch(i) {
                // Only 06:00, 12:00 and 18:00 get text; every other hour gets an empty label, so
                // each column still has its axis position.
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

            // Columns
            values = new ArrayList<SubcolumnValue>();
            // Subcolumn indices 0 to 3 are cycling, NEAT, walking and running; updateChart writes
            // to them by index, so this order must not change.
            values.add(new SubcolumnValue(0.0f, cyclingColor));
            values.add(new SubcolumnValue(0.0f, neatColor));
            values.add(new SubcolumnValue(0.0f, walkingColor));
            values.add(new SubcolumnValue(0.0f, runningColor));
            columns.add(new Column(values));

            // Lines
            entries.add(new PointValue(i, 0.0f));
            goalEntries.add(new PointValue(i, 0.0f));
        }

        lines.add(new Line(goalEntries).setHasPoints(false).setStrokeWidth(2).setColor(goalColor));
        // The dash pattern draws 10 pixels and skips 20, starting at no offset.
        lines.get(0).setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        lines.add(new Line(entries).setHasPoints(false).setStrokeWidth(0).setColor(transparentColor));

        ColumnChartData columnData = new ColumnChartData(columns);
        // Stacking draws the four subcolumns on top of each other, so a column's height is that
        // hour's total.
        columnData.setStacked(true);

        ComboLineColumnChartData comboData = new ComboLineColumnChartData(columnData, new LineChartData(lines));
        comboData.setAxisXBottom(new Axis(axisValues).setTextColor(greyColor));
        // The y-axis values are generated from the data, so the scale follows whatever updateChart
        // sets.
        comboData.setAxisYLeft(new Axis().setHasLines(true).setTextColor(greyColor).setAutoGenerated(true).setInside(true));

        chart.setComboLineColumnChartData(comboData);
    }

    /**
     * Sets animation targets from cumulativeTotals or hourlyTotals according to the cumulative
     * flag, moves or flattens the goal line, then starts one animation. It is called at the end of
     * the constructor and after each tap.
     */
    private void updateChart() {

        List<Column> columns = chart.getComboLineColumnChartData()
                .getColumnChartData().getColumns();

        List<Line> lines = chart.getComboLineColumnChartData()
                .getLineChartData().getLines();

        List<SubcolumnValue> values;
        List<PointValue> entries =  lines.get(0).getValues();

        for (int i = 0; i < 24; ++i) {

            values = columns.get(i).getValues();
            ActivityTotals totals;
            PointValue entry = entries.get(i);

            if (cumulative) {

                totals = cumulativeTotals[i];

                // Set total based on goal type
                if (dayInfo.measureType == UserProfile.GoalType.TIME) {

                    // Only TIME reads the amounts through the getters; calories and steps use the
                    // stored fields as they are.
                    values.get(0).setTarget(totals.getCycling());
                    values.get(1).setTarget(totals.getNeat());
                    values.get(2).setTarget(totals.getWalking());
                    values.get(3).setTarget(totals.getRunning());
                } else {

                    values.get(0).setTarget(totals.cycling);
                    values.get(1).setTarget(totals.neat);
                    values.get(2).setTarget(totals.walking);
                    values.get(3).setTarget(totals.running);
                }

                // Goal line at the goal value, the time goal in minutes like the TIME columns
                entry.setTarget(i, dayInfo.measureType == UserProfile.GoalType.TIME ? ActivityUtils.secondsToMinutes(dayInfo.goal) : dayInfo.goal);
            } else {

                totals = hourlyTotals[i];

                // Set total based on goal type
                if (dayInfo.measureType == UserProfile.GoalType.TIME) {

                    values.get(0).setTarget(totals.getCycling());
                    values.get(1).setTarget(totals.getNeat());
                    values.get(2).setTarget(totals.getWalking());
                    values.get(3).setTarget(totals.getRunning());
                } else {

                    values.get(0).setTarget(totals.cycling);
                    values.get(1).setTarget(totals.neat);
                    values.get(2).setTarget(totals.walking);
                    values.get(3).setTarget(totals.running);
                }

                // Goal line flattened to zero
                entry.setTarget(i, 0f);
            }
        }

        // In hourly mode the goal line is flattened to zero and also made transparent, so it is
        // hidden; in cumulative mode it gets the goal colour back.
        if (cumulative) {
            lines.get(0).setColor(goalColor);
        } else {
            lines.get(0).setColor(transparentColor);
        }

        // Animate chart
        chart.startDataAnimation(1000L);
    }

    /**
     * Only displays the dialog; everything shown was prepared in the constructor.
     */
    public void show() {
		dialog.show();
	}

	/**
	 * Field initializers run before the constructor body, so these 24-slot arrays, indexed by hour
	 * of day, exist when the constructor fills them even though they are declared last.
	 */
	private ActivityTotals[] hourlyTotals = new ActivityTotals[24];
	private ActivityTotals[] cumulativeTotals = new ActivityTotals[24];
}
