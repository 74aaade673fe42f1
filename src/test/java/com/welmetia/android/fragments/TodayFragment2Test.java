/*
 * Drives the Today tab, opened through the activity's first tab, against a seeded database and
 * checks its chart, progress arc, pager pages and dialogs. The @Before method stores one hour for
 * today and two hours for yesterday, clears the first-use flag and resets body values, and every
 * test reads back from that data. AsyncTask bodies are forced to run inline, so the tab's loads
 * are done when openTab returns. After a tap or page change, settle advances the main looper. The
 * page, heading, column and y helpers pull views, texts and chart points by type, id and hour
 * index.
 */
package com.welmetia.android.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.circularprogress.Slice;
import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.R;
import com.welmetia.android.TestData;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.views.SquareRelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the Today tab, through MainActivity's first tab. */
@RunWith(RobolectricTestRunner.class)
public class TodayFragment2Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can compute expected calories from the same record the tab reads.
     */
    private HourMeasurement seeded;

    @Before
    public void seed() {
        // Running AsyncTask bodies on the calling thread makes the fragments' background loads
        // finish synchronously, so no assertion runs before the data has arrived.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Today at 00:00: 10 min walking and 5 min running in one hour, as the service adds them.
        seeded = TestData.store(0, 0, DetectedActivity.WALKING, 600, 1000);
        // update adds 300 running seconds to the same hour record, so today's hour 0 holds 600 s
        // walking and 300 s running. Its zero adds no steps, which keeps the 1000 steps later
        // expected on the steps page.
        seeded.update(DetectedActivity.RUNNING, 300, 0);
        // The record changed by update is written back through the repository, so the tab reads
        // the combined hour rather than the walking-only row.
        new HourMeasurementRepo(app).update(seeded);
        // Yesterday: 20 min at 05:00 and 10 min at 20:00.
        TestData.store(1, 5, DetectedActivity.WALKING, 1200, 0);
        TestData.store(1, 20, DetectedActivity.RUNNING, 600, 0);
        // Marks the app as already used and resets body values, so calorie and distance
        // expectations below depend only on the defaults.
        ActivityUtils.setFirstTimeUse(app, false);
        UserProfile.resetBodyDefaults(app);
    }

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    /**
     * Advances the main looper by three seconds, so delayed work posted by a tap or a page switch
     * runs before the next check.
     */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Returns the view of the first child fragment of the Today fragment that is an instance of
     * type. It fails the test when the pager has not created such a page, for example a page not
     * yet created by the pager.
     */
    private static View page(Fragment today, Class<?> type) {
        for (Fragment f : today.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static String heading(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the four stacked subcolumns at an hour index in the order cycling, NEAT, walking,
     * running, giving [0, 0, 10, 5] for the seeded hour.
     */
    private static float[] column(ComboLineColumnChartData data, int hour) {
        List<SubcolumnValue> values = data.getColumnChartData().getColumns().get(hour).getValues();
        return new float[]{values.get(0).getValue(), values.get(1).getValue(),
                values.get(2).getValue(), values.get(3).getValue()};
    }

    private static float y(Line line, int hour) {
        return line.getValues().get(hour).getY();
    }

    @Test
    public void chartStacksTodayOverYesterdayAndTapTogglesCumulative() {
        // Read before the tab opens, so the cumulative check looks at the current hour's column,
        // which holds the running total since midnight.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        View root = TestData.openTab(0, TodayFragment2.class).getView();
        ComboLineColumnChartView chart = root.findViewById(R.id.chartToday);
        ComboLineColumnChartData data = chart.getComboLineColumnChartData();
        List<Line> lines = data.getLineChartData().getLines();
        int goalColor = ContextCompat.getColor(app, R.color.Goal);

        // Cumulative (the stored default): sums in minutes through this hour, goal line at 60.
        assertEquals("[0.0, 0.0, 10.0, 5.0]", Arrays.toString(column(data, now)));
        // Yesterday's cumulative line ends at 30 at hour 23: 20 minutes at 05:00 plus 10 at 20:00.
        assertEquals(30f, y(lines.get(0), 23), 0.01f);
        // The goal line is flat at 60 minutes, so any hour works as a sample. Hour 12 is simply a
        // midpoint.
        assertEquals(60f, y(lines.get(1), 12), 0.01f);
        assertEquals(goalColor, lines.get(1).getColor());

        // A lone ACTION_UP at (5, 5), with no preceding down, is enough to toggle the chart mode.
        // That mode is stored in preferences, and the next check reads it there.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();

        assertFalse(ActivityUtils.isCumulativeChart(app));
        // The same data and lines objects are read again, so the toggle has to update them in
        // place. In per-hour mode the minutes sit in hour 0 itself.
        assertEquals("[0.0, 0.0, 10.0, 5.0]", Arrays.toString(column(data, 0)));
        // Yesterday's line now shows each hour's own minutes: 20 at 05:00 and 10 at 20:00, instead
        // of the running sum.
        assertEquals(20f, y(lines.get(0), 5), 0.01f);
        assertEquals(10f, y(lines.get(0), 20), 0.01f);
        // In per-hour mode the goal line drops to 0 and takes the transparent colour.
        assertEquals(0f, y(lines.get(1), 12), 0.01f);
        assertEquals(ContextCompat.getColor(app, R.color.Transparent), lines.get(1).getColor());
    }

    @Test
    public void arcAndPagesFollowTheGoalTypeWithoutStepSensor() {
        Fragment today = TestData.openTab(0, TodayFragment2.class);
        View root = today.getView();
        // slices is read by reflection through TestData.field.
        Slice[] slices = (Slice[]) TestData.field(root.findViewById(R.id.progress), "slices");
        // Shares of the 60-minute goal, in the order cycling, NEAT, walking, running.
        assertEquals(0f, slices[0].value + slices[1].value, 0.01f);
        // Each share is the seconds over the 3600-second goal as a percent: walking is
        // 600/3600*100 ≈ 16.67 and running is 300/3600*100 ≈ 8.33.
        assertEquals(600f / 3600 * 100, slices[2].value, 0.01f);
        assertEquals(300f / 3600 * 100, slices[3].value, 0.01f);

        ViewPager pager = root.findViewById(R.id.pager);
        // With no step sensor registered, the pager has two pages, active time and calories.
        // Compare stepsPageOnlyWithStepSensor, where it has three.
        assertEquals(2, pager.getAdapter().getCount());
        // The 15 minutes are the seeded 10 walking plus 5 running.
        assertEquals("15 mins\ntoday", heading(page(today, ActiveTimeFragment.class), R.id.heading));
        // Expected calories come from the same helpers and seeded record, rounded to the whole
        // number the heading prints.
        long calories = Math.round(ActivityUtils.getTotalCalories(seeded, ActivityUtils.getBasalMetabolicRate(app)));
        View caloriesPage = page(today, TodayFragment.class);
        assertEquals(calories + " calories\ntoday", heading(caloriesPage, R.id.heading));
        assertTrue(heading(caloriesPage, R.id.sub_heading).startsWith("Approximately "));

        // Moving to the second page switches the goal type, so the chart's goal line takes the
        // stored calories goal.
        pager.setCurrentItem(1);
        settle();
        ComboLineColumnChartView chart = root.findViewById(R.id.chartToday);
        Line goal = chart.getComboLineColumnChartData().getLineChartData().getLines().get(1);
        assertEquals(UserProfile.getGoal(app, UserProfile.GoalType.CALORIES), y(goal, 12), 0.01f);
    }

    @Test
    public void squareLayoutTakesTheSmallerSizeInAnyParent() {
        // Measured with no parent: a width of exactly 300 gives a height of 300, whether the
        // height spec is at most 500 or unspecified.
        SquareRelativeLayout square = new SquareRelativeLayout(app);
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        square.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(300, square.getMeasuredHeight());
        square.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, square.getMeasuredHeight());
    }

    @Test
    public void stepsPageOnlyWithStepSensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The step detector is registered before the tab opens, so the pager builds a third, steps
        // page.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        Fragment today = TestData.openTab(0, TodayFragment2.class);
        ViewPager pager = today.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        settle();
        View steps = page(today, StepsFragment.class);
        assertEquals("1000 steps\ntoday", heading(steps, R.id.heading));
        // The distance comes from the seeded 1000 steps and the reset body defaults.
        assertEquals("0.68 km", heading(steps, R.id.sub_heading));
    }

    @Test
    public void buttonsOpenDialogsWithTodaysAmounts() {
        View root = TestData.openTab(0, TodayFragment2.class).getView();
        // The information dialog carries the cumulative text filled with "minutes", which matches
        // the stored default mode.
        root.findViewById(R.id.btnInformation).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", heading(dialog.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals(String.format(app.getString(R.string.today_information_cumulative), "minutes"),
                heading(dialog.getWindow().getDecorView(), R.id.txtInformation));

        // Buttons and expected subtitles are paired by index. Walking and running show the seeded
        // 10 and 5 minutes, and NEAT and cycling show 0.
        int[] buttons = {R.id.btnNEAT, R.id.btnWalking, R.id.btnRunning, R.id.btnCycling};
        String[] shown = {"(0 mins today)", "(10 mins today)", "(5 mins today)", "(0 mins today)"};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            View dialogView = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals(shown[i], heading(dialogView, R.id.txtSubTitle));
        }
    }
}
