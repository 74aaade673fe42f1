/*
 * Robolectric tests pin the rules behind the screens: the duration and goal text formats,
 * feet-and-inch height, calorie sums per activity, BMI and BMR, distance from stride length,
 * goal-type parsing and elapsed time. Tests that need profile values commit them to the default
 * shared preferences first, since the helpers read them from there.
 * `goalTypeIsParsedFromTheStoredName` also relies on the defaults that apply when nothing is
 * stored.
 */
package com.welmetia.android.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils.DurationUnit;
import com.welmetia.android.stats.UserProfile.GoalType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The rules the screens rest on: formatting, body values, calories, distance, goal types, elapsed time. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void formatsDurationsAndGoals() {
        // 3725 s is 1 h 2 min 5 s; a negative duration clamps to zeros.
        assertEquals("1:02:05", ActivityUtils.formatDuration(3725));
        assertEquals("0:00:00", ActivityUtils.formatDuration(-5));

        // `false` adds the "Goal is" prefix. Counts of one are singular, under a minute reads "< 1
        // min", and a negative goal gives empty text.
        assertEquals("Goal is 1 hr 1 min", ActivityUtils.formatGoal(3660, false));
        assertEquals("2 hrs 30 mins", ActivityUtils.formatGoal(9000, true));
        assertEquals("< 1 min", ActivityUtils.formatGoal(30, false));
        assertEquals("", ActivityUtils.formatGoal(-5, true));

        // With `false` the label goes on a new line, and with `true` it follows a space. A zero
        // hour part is dropped, as 150 s giving "2 mins" shows.
        assertEquals("1 hr 0 mins\ngoal", ActivityUtils.formatGoalWithLabel(3600, false, "goal"));
        assertEquals("2 hrs 1 min done", ActivityUtils.formatGoalWithLabel(7260, true, "done"));
        assertEquals("2 mins\ngoal", ActivityUtils.formatGoalWithLabel(150, false, "goal"));
        assertEquals("< 1 min\ngoal", ActivityUtils.formatGoalWithLabel(30, false, "goal"));

        // A positive difference is time left and a negative one is time over. With no hour part
        // the text starts with a space. 90 s reads "2 mins" to go, while −90 s reads "1 min" over.
        assertEquals(" 2 mins to your goal", ActivityUtils.formatGoalDifference(90));
        assertEquals(" 1 min over your goal", ActivityUtils.formatGoalDifference(-90));
        assertEquals("1 hr to your goal", ActivityUtils.formatGoalDifference(3600));
        assertEquals("2 hrs over your goal", ActivityUtils.formatGoalDifference(-7200));
        assertEquals("< 1 min over your goal", ActivityUtils.formatGoalDifference(-30));

        // Negative minutes give "0", under 60 s gives "< 1", and 150 s gives "2".
        assertEquals("0", ActivityUtils.formatMinutes(-5));
        assertEquals("< 1", ActivityUtils.formatMinutes(30));
        assertEquals("2", ActivityUtils.formatMinutes(150));
    }

    @Test
    public void heightsInFeetAndInchesCarryTwelveInches() {
        // 182 cm ≈ 71.65 in, which rounds to 72 and becomes 6ft 0in, not 5ft 12in.
        assertEquals("5ft 9in", ActivityUtils.formatHeightFeetInches(175));
        assertEquals("6ft 0in", ActivityUtils.formatHeightFeetInches(182));

        prefs.edit().putInt(SettingsActivity.userHeightPrefKey, 175).commit();
        assertEquals(5, UserProfile.getHeightFeet(context));
        assertEquals(9, UserProfile.getHeightInches(context));
        // Height is stored as an int above and as a float here, and both give the same feet and
        // inches.
        prefs.edit().putFloat(SettingsActivity.userHeightPrefKey, 182f).commit();
        assertEquals(6, UserProfile.getHeightFeet(context));
        assertEquals(0, UserProfile.getHeightInches(context));
    }

    @Test
    public void caloriesSumHoursTimesMet() {
        // 2.5 + 3.75 + 4.5 + 1.95 = 12.7 for a second argument of 24. Passing 12 halves the total,
        // so each sum scales with that argument.
        HourMeasurement hour = new HourMeasurement(DetectedActivity.WALKING, 3600, 0);
        hour.update(DetectedActivity.RUNNING, 1800, 0);
        hour.update(DetectedActivity.ON_BICYCLE, 3600, 0);
        hour.update(DetectedActivity.TILTING, 3600, 0);
        hour.update(DetectedActivity.UNKNOWN, 1800, 0);

        assertEquals(2.5, ActivityUtils.getWalkingCalories(hour, 24), 1e-4);
        assertEquals(3.75, ActivityUtils.getRunningCalories(hour, 24), 1e-4);
        assertEquals(4.5, ActivityUtils.getBicycleCalories(hour, 24), 1e-4);
        assertEquals(1.95, ActivityUtils.getSedentaryCalories(hour, 24), 1e-4);
        assertEquals(12.7 / 2, ActivityUtils.getTotalCalories(hour, 12), 1e-4);
    }

    @Test
    public void bodyMassIndexAndBasalMetabolicRateByGender() {
        // The birth year comes from the current year, so the age is 40 on any run date. BMI is 65
        // / 1.7² ≈ 22.49.
        prefs.edit().putFloat(SettingsActivity.userHeightPrefKey, 170f).putFloat(SettingsActivity.userWeightPrefKey, 65f)
                .putInt(SettingsActivity.userYearOfBirthPrefKey, Calendar.getInstance().get(Calendar.YEAR) - 40).commit();
        assertEquals(22.49, ActivityUtils.getBodyMassIndex(context), 0.01);
        // With no gender stored, the male rate applies: 88.362 + 13.397×65 + 4.799×170 − 5.677×40
        // = 1547.917.
        assertEquals(1547.917, ActivityUtils.getBasalMetabolicRate(context), 0.01);

        prefs.edit().putString(SettingsActivity.userGenderPrefKey, "Female").commit();
        // Female: 447.593 + 9.247×65 + 3.098×170 − 4.330×40 = 1402.108.
        assertEquals(1402.108, ActivityUtils.getBasalMetabolicRate(context), 0.01);
    }

    @Test
    public void distanceFollowsStrideAndUnits() {
        prefs.edit().putFloat(SettingsActivity.userHeightPrefKey, 170f).commit();
        // A 0.68 m stride (0.4 × 170 cm) times 10000 steps gives 6.8 km.
        assertEquals(6.8, ActivityUtils.getDistance(context, 10000), 1e-4);
        assertEquals(String.format("%.2f km", 6.8), ActivityUtils.formatDistance(context, 10000));

        prefs.edit().putString(SettingsActivity.unitsPrefKey, "Imperial").commit();
        // 6.8 km / 1.609 ≈ 4.23 miles. `getDistanceMetric` stays in kilometres whatever the unit
        // setting.
        assertEquals(String.format("%.2f miles", 4.23), ActivityUtils.formatDistance(context, 10000));
        assertEquals(6.8, ActivityUtils.getDistanceMetric(context, 10000), 1e-4);
    }

    @Test
    public void goalTypeIsParsedFromTheStoredName() {
        // With nothing stored, the goal type is TIME with a 3600-second goal.
        assertEquals(GoalType.TIME, UserProfile.getGoalType(context));
        assertEquals(3600, UserProfile.getGoal(context, GoalType.TIME));
        // The names are matched exactly: "time" in lower case gives UNKNOWN, whose goal is −1.
        // Steps and Calories fall back to 10000 and 300.
        String[] names = {"Steps", "Calories", "time"};
        GoalType[] types = {GoalType.STEPS, GoalType.CALORIES, GoalType.UNKNOWN};
        int[] goals = {10000, 300, -1};
        for (int i = 0; i < names.length; i++) {
            prefs.edit().putString(SettingsActivity.goalTypePrefKey, names[i]).commit();
            GoalType type = UserProfile.getGoalType(context);
            assertEquals(types[i], type);
            assertEquals(goals[i], UserProfile.getGoal(context, type));
        }
    }

    @Test
    public void elapsedTruncatesInEachUnit() {
        // `now` is read once, before `getElapsed` reads the clock again, so the millisecond check
        // allows 1000 ms of slack.
        long now = System.currentTimeMillis();
        long elapsedMillis = ActivityUtils.getElapsed(new Date(now - 5000), DurationUnit.MILLISECOND);
        assertEquals(5000, elapsedMillis, 1000);
        // Each unit truncates: 5.5 s gives 5, 90 s gives 1 minute, 150 min gives 2 hours and 75 h
        // gives 3 days.
        assertEquals(5, ActivityUtils.getElapsed(new Date(now - 5500), DurationUnit.SECOND));
        assertEquals(1, ActivityUtils.getElapsed(new Date(now - 90 * 1000L), DurationUnit.MINUTE));
        assertEquals(2, ActivityUtils.getElapsed(new Date(now - 150 * 60 * 1000L), DurationUnit.HOUR));
        assertEquals(3, ActivityUtils.getElapsed(new Date(now - 75 * 3600 * 1000L), DurationUnit.DAY));
        // A date 90 s in the future gives a negative count, truncated to −1.
        assertEquals(-1, ActivityUtils.getElapsed(new Date(now + 90 * 1000L), DurationUnit.MINUTE));
    }
}
