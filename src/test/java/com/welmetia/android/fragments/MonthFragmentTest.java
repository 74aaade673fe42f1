/*
 * Checks the Month tab, reached through MainActivity's third tab. The tests cover which past days
 * get cards under the history depth, what each card shows, and which day is stored as the time
 * personal best. They also cover which icon DaySummary picks against the time goal. setUp runs
 * AsyncTask work inline and resets body defaults before each test. label formats a date the way
 * the cards and the day dialog title do, and icon reads the resource id a drawable was created
 * from.
 */
package com.welmetia.android.fragments;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.flatprogress.Slice;
import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.R;
import com.welmetia.android.TestData;
import com.welmetia.android.model.DaySummary;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.stats.UserProfile.GoalType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the Month tab, through MainActivity's third tab, and the day icon rule. */
@RunWith(RobolectricTestRunner.class)
public class MonthFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityUtils.setFirstTimeUse(app, false);
        UserProfile.resetBodyDefaults(app);
    }

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    private static String label(Date date) {
        return new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(date).toUpperCase();
    }

    private static String label(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return label(day.getTime());
    }

    /**
     * Robolectric records the resource id a drawable was inflated from, so icons are compared by
     * id rather than by pixels.
     */
    private static int icon(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void cardsShowPastDaysWithinTheHistoryDepthAndStoreTheBest() {
        // With a depth of 5, the row six days back falls outside the range, and today's row gets
        // no card. That leaves four cards, yesterday first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SettingsActivity.historyDepthPrefKey, 5).commit();
        TestData.store(0, 0, DetectedActivity.WALKING, 9000, 0);
        TestData.store(1, 9, DetectedActivity.WALKING, 2400, 0);
        TestData.store(2, 9, DetectedActivity.WALKING, 600, 0);
        TestData.store(3, 9, DetectedActivity.RUNNING, 3600, 0);
        TestData.store(4, 9, DetectedActivity.RUNNING, 5000, 0);
        TestData.store(6, 9, DetectedActivity.WALKING, 9000, 0);

        View root = TestData.openTab(2, MonthFragment.class).getView();
        RecyclerView list = root.findViewById(R.id.month_list);
        assertEquals(View.GONE, root.findViewById(R.id.imgNoHistory).getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());

        // Against the 3600 s goal: 2400 is below goal (silver), 600 is below half (lazy), and 3600
        // reaches the goal (trophy). 5000, the largest, is the personal best.
        int[] icons = {R.drawable.ic_silver_medal_24dp, R.drawable.ic_lazy_inverted,
                R.drawable.ic_trophy_24dp, R.drawable.ic_personal_best_24dp};
        // Seconds shown as H:MM:SS: 2400 is 0:40:00, 600 is 0:10:00, 3600 is 1:00:00 and 5000 is
        // 1:23:20.
        String[] values = {"0:40:00", "0:10:00", "1:00:00", "1:23:20"};
        for (int i = 0; i < 4; i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(label(i + 1), ((TextView) card.findViewById(R.id.txtDate)).getText().toString());
            assertEquals(values[i], ((TextView) card.findViewById(R.id.value)).getText().toString());
            assertEquals(icons[i], icon(((ImageView) card.findViewById(R.id.iconActivity)).getDrawable()));
        }
        // The best day's bar is scaled to its own value, above the 3600 s goal.
        View best = list.findViewHolderForAdapterPosition(3).itemView;
        // The bar's maximum is the day's own 5000 s rather than the goal, so the running slice,
        // the fourth, fills it.
        assertEquals(5000f, (float) TestData.field(best.findViewById(R.id.progress), "maxValue"), 0.01f);
        assertEquals(5000f, ((Slice[]) TestData.field(best.findViewById(R.id.progress), "slices"))[3].value, 0.01f);

        // Neither today's 9000 s row nor the 9000 s row beyond the depth counts; the best is the
        // 5000 s day four days back.
        assertEquals(5000f, UserProfile.getPersonalBest(app, GoalType.TIME), 0.01f);
        assertEquals(label(4), label(UserProfile.getPersonalBestDate(app, GoalType.TIME)));

        // Only the best day's card has the border, also once its row is recycled for a plain day.
        MonthListAdapter.ViewHolder holder = (MonthListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals(R.drawable.card_border, icon(holder.container.getBackground()));
        ((MonthListAdapter) list.getAdapter()).bind(holder, 0);
        // Rebinding the holder to position 0 replaces the border with a plain white background.
        // Binding back to 3 restores the best card before the click below.
        assertEquals(Color.WHITE, ((ColorDrawable) holder.container.getBackground()).getColor());
        ((MonthListAdapter) list.getAdapter()).bind(holder, 3);

        // Clicking the best card opens the day dialog for that date.
        best.performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(label(4), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void noHistoryShowsTheEmptyState() {
        TestData.store(0, 0, DetectedActivity.WALKING, 600, 0);
        View root = TestData.openTab(2, MonthFragment.class).getView();
        // A row for today alone yields no cards, so the empty-state image and heading are shown.
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.month_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.imgNoHistory).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtHeading).getVisibility());
    }

    @Test
    public void dayIconIsLazyBelowHalfGoalSilverBelowGoalTrophyAtGoal() {
        int goal = UserProfile.getGoal(app, GoalType.TIME);
        // Values just below and exactly at half the goal and at the goal itself, to pin each
        // boundary.
        int[] seconds = {0, goal / 2 - 1, goal / 2, goal - 1, goal};
        int[] expected = {R.drawable.ic_lazy_inverted, R.drawable.ic_lazy_inverted,
                R.drawable.ic_silver_medal_24dp, R.drawable.ic_silver_medal_24dp, R.drawable.ic_trophy_24dp};
        for (int i = 0; i < seconds.length; i++) {
            // Only the third argument, the day's seconds, varies between cases.
            DaySummary day = new DaySummary(app, 0, seconds[i], 0, 0, 0, Calendar.getInstance(), -1, 0, GoalType.TIME);
            assertEquals("at " + seconds[i] + " s", expected[i], icon(day.icon));
        }
        DaySummary best = new DaySummary(app, 0, 1, 0, 0, 0, Calendar.getInstance(), -1, 0, GoalType.TIME);
        // Marking the summary as the personal best overrides the goal-based icon, even at 1
        // second.
        best.setPersonalBest(true);
        assertEquals(R.drawable.ic_personal_best_24dp, icon(best.icon));
    }
}
