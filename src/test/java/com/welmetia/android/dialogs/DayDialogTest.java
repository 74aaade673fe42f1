/*
 * Checks the dialog opened by tapping a day card on the Month tab. seed stores two rows for
 * yesterday, 600 s walking with 800 steps and 300 s running. It also stores 600 s of running two
 * days back, opens the third tab through TestData.openTab, and keeps its card list. open taps a
 * card by adapter position, settles the looper, and returns the newest AlertDialog's decor view
 * for lookups by id. Cards run newest first, so card 0 is yesterday and card 1 the day before.
 */
package com.welmetia.android.dialogs;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.flatprogress.FlatProgress;
import com.android.flatprogress.Slice;
import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.R;
import com.welmetia.android.TestData;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.fragments.MonthFragment;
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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the day dialog, opened from a card of the Month tab. */
@RunWith(RobolectricTestRunner.class)
public class DayDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the expected calories are computed from the same measurements the dialog reads.
     */
    private final List<HourMeasurement> yesterday = new ArrayList<>();
    private RecyclerView cards;

    @Before
    public void seed() {
        // AsyncTask work runs inline on the calling thread, so loading has finished before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityUtils.setFirstTimeUse(app, false);
        // Body defaults feed the basal metabolic rate used for the calorie figures.
        UserProfile.resetBodyDefaults(app);
        yesterday.add(TestData.store(1, 8, DetectedActivity.WALKING, 600, 800));
        yesterday.add(TestData.store(1, 9, DetectedActivity.RUNNING, 300, 0));
        TestData.store(2, 9, DetectedActivity.RUNNING, 600, 0);

        cards = TestData.openTab(2, MonthFragment.class).getView().findViewById(R.id.month_list);
    }

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    /**
     * Advances the main looper clock three seconds, running any delayed messages that fall due in
     * that span.
     */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private View open(int card) {
        cards.findViewHolderForAdapterPosition(card).itemView.performClick();
        settle();
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Joins one hour's stacked subcolumn values with spaces, for example 0.0 0.0 10.0 5.0.
     */
    private static String column(ComboLineColumnChartData data, int hour) {
        StringBuilder stack = new StringBuilder();
        for (SubcolumnValue value : data.getColumnChartData().getColumns().get(hour).getValues()) {
            stack.append(value.getValue()).append(' ');
        }
        return stack.toString().trim();
    }

    @Test
    public void showsTheDayAndTapTogglesCumulative() {
        View dialog = open(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        String title = new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(day.getTime());
        assertEquals(title.toUpperCase(), text(dialog, R.id.txtTitle));
        // Yesterday's 600 + 300 seconds make 900 s, shown as 0:15:00.
        assertEquals("0:15:00", text(dialog, R.id.txtTotalActivity));
        double bmr = ActivityUtils.getBasalMetabolicRate(app);
        // Each row's calories are truncated to int before adding, matching a per-hour sum rather
        // than one rounding of the whole day.
        int calories = (int) ActivityUtils.getTotalCalories(yesterday.get(0), bmr)
                + (int) ActivityUtils.getTotalCalories(yesterday.get(1), bmr);
        assertEquals(String.valueOf(calories), text(dialog, R.id.txtCalories));
        // Only the walking row has steps.
        assertEquals("800", text(dialog, R.id.txtSteps));
        assertEquals("DISTANCE (km)", text(dialog, R.id.txtDistanceHeading));
        assertEquals("0.54", text(dialog, R.id.txtDistance));

        // Shares in seconds, in the order cycling, NEAT, walking, running, out of the 3600 s goal.
        Object progress = dialog.findViewById(R.id.progressToday);
        Slice[] slices = (Slice[]) TestData.field(progress, "slices");
        // Walking's 600 and running's 300 fill the third and fourth slices; cycling and NEAT stay
        // at zero.
        assertEquals("0.0 0.0 600.0 300.0", slices[0].value + " " + slices[1].value + " "
                + slices[2].value + " " + slices[3].value);
        assertEquals(3600f, (float) TestData.field(progress, "maxValue"), 0.01f);

        // Cumulative (the stored default): minutes summed through each hour, goal line at 60.
        ComboLineColumnChartView chart = dialog.findViewById(R.id.chartDate);
        ComboLineColumnChartData data = chart.getComboLineColumnChartData();
        Line goal = data.getLineChartData().getLines().get(0);
        // At 23:00 the cumulative column holds the whole day: 10 walking minutes and 5 running
        // minutes.
        assertEquals("0.0 0.0 10.0 5.0", column(data, 23));
        assertEquals(60f, goal.getValues().get(12).getY(), 0.01f);
        assertEquals(ContextCompat.getColor(app, R.color.Goal), goal.getColor());

        // A bare ACTION_UP at (5, 5) acts as a tap on the chart and switches the stored mode to
        // per-hour.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertFalse(ActivityUtils.isCumulativeChart(app));
        // Per hour, each column holds only its own hour: 10 walking minutes at 08:00 and 5 running
        // minutes at 09:00.
        assertEquals("0.0 0.0 10.0 0.0", column(data, 8));
        assertEquals("0.0 0.0 0.0 5.0", column(data, 9));
        assertEquals(0f, goal.getValues().get(12).getY(), 0.01f);
        assertEquals(ContextCompat.getColor(app, R.color.Transparent), goal.getColor());

        // Held before OK is pressed, since the decor view alone cannot report whether the dialog
        // is still showing.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(shown.isShowing());
    }

    @Test
    public void aDayWithoutStepsHidesStepsAndDistance() {
        // Card 1 is two days back: 600 s of running and no steps.
        View dialog = open(1);
        assertEquals("0:10:00", text(dialog, R.id.txtTotalActivity));
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutSteps).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void flatProgressMadeInCodeDrawsItsSlicesCentredInATallerView() {
        FlatProgress bar = new FlatProgress(app);
        // Slices of 30 and 20 against the default maximum of 100.
        bar.setSlices(Arrays.asList(new Slice(Color.RED, 30), new Slice(Color.BLUE, 20)));
        // 500 by 100 px is taller than the 60 px default bar, so the slices are centred from y 20
        // to 80.
        bar.layout(0, 0, 500, 100);
        final List<String> rects = new ArrayList<>();
        // Slice widths are 500 px times value over 100, so 30 gives 150 px and 20 gives 100 px.
        // Each slice is drawn 2 px short, ending at 148 and 248, while the next still starts at
        // 150.
        bar.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(left + "," + top + "," + right + "," + bottom);
            }
        });
        // The background, then 60 px slices (the default height) of max 100 over 500 px
        assertEquals(Arrays.asList("0.0,40.0,500.0,100.0", "0.0,20.0,148.0,80.0",
                "150.0,20.0,248.0,80.0"), rects);
    }
}
