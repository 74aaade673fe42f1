/*
 * Opens the Week tab through the activity's second tab over seeded data and checks the seven-day
 * stacked chart, the summary grid, the per-activity rows and the dialogs opened by taps. The
 * @Before method stores 600 s walking with 1000 steps today and 1200 s running two days ago.
 * AsyncTask bodies run inline, so the tab's loads are done when openTab returns. grid flattens the
 * grid adapter into "title value;" pairs for whole-string checks. tap turns a column index and
 * stack height into screen coordinates through the chart's computator, then sends a down and an
 * up.
 */
package com.welmetia.android.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.R;
import com.welmetia.android.TestData;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the Week tab, through MainActivity's second tab. */
@RunWith(RobolectricTestRunner.class)
public class WeekFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept to compute expected calories from the same records the tab sums.
     */
    private HourMeasurement today;
    private HourMeasurement twoDaysAgo;

    @Before
    public void seed() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        today = TestData.store(0, 0, DetectedActivity.WALKING, 600, 1000);
        twoDaysAgo = TestData.store(2, 10, DetectedActivity.RUNNING, 1200, 0);
        ActivityUtils.setFirstTimeUse(app, false);
        UserProfile.resetBodyDefaults(app);
    }

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Each item is built through the adapter with no recycled view, so items are read even if the
     * grid has not laid them out.
     */
    private static String grid(View root) {
        GridView grid = root.findViewById(R.id.grid_details);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            items.append(text(item, R.id.title)).append(' ').append(text(item, R.id.value)).append(';');
        }
        return items.toString();
    }

    /** A finger down and up in the middle of the column's stack. */
    private static void tap(ComboLineColumnChartView chart, int column, float value) {
        // value / 2 aims at the middle of a stack of that height; for a 1200-second column it
        // touches at 600.
        ChartComputator computator = chart.getChartComputator();
        float x = computator.computeRawX(column);
        float y = computator.computeRawY(value / 2);
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down after 50 ms, a short press, and idle then runs the click
        // handling posted to the main looper.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void chartGridAndRowsShowTheWeek() {
        View root = TestData.openTab(1, WeekFragment.class).getView();
        ComboLineColumnChartView chart = root.findViewById(R.id.chartWeek);
        ComboLineColumnChartData data = chart.getComboLineColumnChartData();
        assertEquals(7, data.getColumnChartData().getColumns().size());
        assertTrue(data.getColumnChartData().isStacked());
        // Stacks of cycling, NEAT, walking, running in seconds; index 6 is today.
        List<SubcolumnValue> past = data.getColumnChartData().getColumns().get(4).getValues();
        List<SubcolumnValue> now = data.getColumnChartData().getColumns().get(6).getValues();
        // Column 4 is two days before today's index 6, and its 1200 s of running sit in the fourth
        // subcolumn.
        assertEquals(1200f, past.get(3).getValue(), 0.01f);
        assertEquals(600f, now.get(2).getValue(), 0.01f);
        assertEquals(0f, now.get(0).getValue() + now.get(1).getValue() + now.get(3).getValue(), 0.01f);
        // The first line holds 3600 at index 3, the one-hour time goal in seconds; index 3 is just
        // a sample point.
        assertEquals(3600f, data.getLineChartData().getLines().get(0).getValues().get(3).getY(), 0.01f);

        double bmr = ActivityUtils.getBasalMetabolicRate(app);
        // Each record's calories are truncated to an int before the two are added, to match the
        // integer total the grid prints.
        int calories = (int) ActivityUtils.getTotalCalories(today, bmr)
                + (int) ActivityUtils.getTotalCalories(twoDaysAgo, bmr);
        // 0:30:00 is 10 minutes of walking today plus 20 minutes of running two days ago.
        assertEquals("0:30:00 total activity;" + calories + " calories burned;", grid(root));

        // Activities with no time this week hide their icons.
        assertEquals(View.GONE, root.findViewById(R.id.icon_neat).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.icon_cycling).getVisibility());
        assertEquals("10 mins", text(root, R.id.title_walking) + " " + text(root, R.id.units_walking));
        assertEquals("20", text(root, R.id.title_running));
        // Clicking an activity icon opens a dialog with that activity's total for the week.
        root.findViewById(R.id.icon_running).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("(20 mins this week)", text(dialog.getWindow().getDecorView(), R.id.txtSubTitle));
    }

    @Test
    public void stepSensorAddsDistanceAndSteps() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        // With a step detector, the grid ends with a distance item and a steps item after the
        // first two.
        assertTrue(grid(TestData.openTab(1, WeekFragment.class).getView()).endsWith(";0.68 distance (km);1000 steps;"));
    }

    @Test
    public void tappingAPastDayOpensItsDialogAndTodayShowsTheTodayTab() {
        WeekFragment week = TestData.openTab(1, WeekFragment.class);
        ComboLineColumnChartView chart = week.getView().findViewById(R.id.chartWeek);
        // Tapping column 4 at 1200 lands on the running stack from two days ago and opens a dialog
        // titled with that day.
        tap(chart, 4, 1200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        // Formatted in the default locale, then uppercased to match the dialog title.
        String title = new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(day.getTime());
        assertEquals(title.toUpperCase(), text(dialog.getWindow().getDecorView(), R.id.txtTitle));

        tap(chart, 6, 600);
        // A tap on today's column switches the activity's view pager to item 0, the Today tab.
        assertEquals(0, ((ViewPager) week.getActivity().findViewById(R.id.viewpager)).getCurrentItem());
    }
}
