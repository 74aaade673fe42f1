/*
 * Robolectric tests drive the settings screen end to end. `start` seeds the default shared
 * preferences with a fixed profile and can register a step-detector sensor. It then builds the
 * activity and drains the main looper so the preference fragment exists. The helpers open a
 * preference and return its dialog, set its number pickers and press OK, or tap a row in its list,
 * and each drains the looper before returning. Tests check the fragment's summaries and read
 * values back through `UserProfile` and `ActivityUtils`, so they prove the screen writes where the
 * app reads. `start` must run first, since every helper uses `fragment`.
 */
package com.welmetia.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welmetia.android.R;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the settings screen shows, changes and stores each setting where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences store the screen and the helpers under test read, so a value
     * committed here is what the activity shows.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    private void start(boolean stepDetector) {
        if (stepDetector) {
            // The sensor has to exist before the activity is built; `start(false)` leaves it out,
            // which the hidden-step-goal test depends on.
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        }
        // `commit` writes synchronously, so the activity sees these values when it is created. For
        // example, 90 here is shown as "1 hr 30 mins".
        prefs.edit().putInt(SettingsActivity.userYearOfBirthPrefKey, 1980)
                .putInt(SettingsActivity.userHeightPrefKey, 175).putInt(SettingsActivity.userWeightPrefKey, 70)
                .putInt(SettingsActivity.goalActivityDailyPrefKey, 90).putInt(SettingsActivity.goalStepsDailyPrefKey, 8000)
                .putInt(SettingsActivity.goalCaloriesDailyPrefKey, 500).putInt(SettingsActivity.historyDepthPrefKey, 30)
                .commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work that `setup` posted to the main looper, so the fragment and its preferences
        // are in place before `findFragmentById`.
        shadowOf(getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summary(String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A preference with no summary yields null instead of a `NullPointerException` from
        // `toString`.
        return summary == null ? null : summary.toString();
    }

    private Dialog click(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        // Lets the click's posted work run so its dialog is showing; `getLatestDialog` then
        // returns the dialog this click opened.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * `left` goes to the first picker, and `right` goes to the second only when the dialog has
     * one. For example, height (1, 82) becomes 1m 82cm, stored as 182 cm.
     */
    private void pick(String key, int left, int right) {
        Dialog dialog = click(key);
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(left);
        NumberPicker two = (NumberPicker) dialog.findViewById(R.id.number_picker_two);
        if (two != null) two.setValue(right);
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void tapListItem(String key, int position) {
        ListView list = (ListView) click(key).findViewById(R.id.lstItems);
        // No row view is passed, and `position` serves as both the position and the id of the
        // tapped row.
        list.performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void summariesShowStoredValues() {
        start(true);
        // 70.0cm is 0.4 of the seeded 175 cm height. This is the same ratio as the 0.68 m per step
        // for 170 cm in `ActivityUtilsTest`.
        assertEquals("70.0cm", summary(SettingsActivity.strideLengthPrefKey));
        assertEquals("1980", summary(SettingsActivity.userYearOfBirthPrefKey));
        assertEquals("70kg", summary(SettingsActivity.userWeightPrefKey));
        assertEquals("1m 75cm", summary(SettingsActivity.userHeightPrefKey));
        // 70 / 1.75² = 22.857, shown to one decimal as 22.9.
        assertEquals("22.9", summary(SettingsActivity.bmiPrefKey));
        // The expected value comes from `ActivityUtils` formatted with no decimals, so the test
        // follows the rate formula instead of fixing a number.
        assertEquals(String.format(Locale.getDefault(), "%.0f kcal", ActivityUtils.getBasalMetabolicRate(context)),
                summary(SettingsActivity.bmrPrefKey));
        assertEquals("1 hr 30 mins", summary(SettingsActivity.goalActivityDailyPrefKey));
        assertEquals("8000 steps", summary(SettingsActivity.goalStepsDailyPrefKey));
        assertEquals("500 calories", summary(SettingsActivity.goalCaloriesDailyPrefKey));
        assertEquals("30 days", summary(SettingsActivity.historyDepthPrefKey));
        assertEquals("1.0", summary(SettingsActivity.aboutVersionPrefKey));
        assertEquals("Male", summary(SettingsActivity.userGenderPrefKey));
        assertEquals("Time", summary(SettingsActivity.goalTypePrefKey));
        assertEquals("Metric", summary(SettingsActivity.unitsPrefKey));
    }

    @Test
    public void withoutStepDetectorStepGoalIsHidden() {
        start(false);
        // With no step detector, the step-goal preference is absent and the goal-type list loses
        // its "Steps" entry.
        assertNull(fragment.findPreference(SettingsActivity.goalStepsDailyPrefKey));
        ListPreference goalType = (ListPreference) fragment.findPreference(SettingsActivity.goalTypePrefKey);
        assertArrayEquals(new CharSequence[]{"Time", "Calories"}, goalType.getEntries());
    }

    @Test
    public void metricPickersStoreWhereTheAppReads() {
        start(true);
        pick(SettingsActivity.userYearOfBirthPrefKey, 1990, 0);
        pick(SettingsActivity.userHeightPrefKey, 1, 82);
        pick(SettingsActivity.userWeightPrefKey, 80, 0);
        // 1 hour and 30 minutes is read back as a time goal of 5400 seconds.
        pick(SettingsActivity.goalActivityDailyPrefKey, 1, 30);
        pick(SettingsActivity.goalStepsDailyPrefKey, 12000, 0);
        pick(SettingsActivity.goalCaloriesDailyPrefKey, 600, 0);
        pick(SettingsActivity.historyDepthPrefKey, 45, 0);

        assertEquals(1990, UserProfile.getBirthYear(context));
        assertEquals(182f, UserProfile.getHeight(context), 0f);
        assertEquals(80f, UserProfile.getWeight(context), 0f);
        assertEquals(5400, UserProfile.getTimeGoal(context));
        assertEquals(12000, UserProfile.getStepsGoal(context));
        assertEquals(600, UserProfile.getCaloriesGoal(context));
        assertEquals(45, ActivityUtils.getHistoryDepthDays(context));
        assertEquals("1m 82cm", summary(SettingsActivity.userHeightPrefKey));
        assertEquals("45 days", summary(SettingsActivity.historyDepthPrefKey));
    }

    @Test
    public void imperialUnitsConvertSummariesAndPickers() {
        start(true);
        // Row 1 of the units list is Imperial; the summaries below are converted from the stored
        // metric values.
        tapListItem(SettingsActivity.unitsPrefKey, 1);
        assertEquals("Imperial", summary(SettingsActivity.unitsPrefKey));
        // 70 kg × 2.2046 ≈ 154 lb, 175 cm ≈ 68.9 in = 5ft 9in, and a 70 cm stride ≈ 27.6 in.
        assertEquals("154lb", summary(SettingsActivity.userWeightPrefKey));
        assertEquals("5ft 9in", summary(SettingsActivity.userHeightPrefKey));
        assertEquals("27.6in", summary(SettingsActivity.strideLengthPrefKey));

        pick(SettingsActivity.userHeightPrefKey, 6, 0);
        pick(SettingsActivity.userWeightPrefKey, 200, 0);
        // 6 ft 0 in is 72 × 2.54 = 182.88 cm and 200 lb is 90.72 kg, so imperial picks are stored
        // in metric.
        assertEquals(182.88f, UserProfile.getHeight(context), 0.01f);
        assertEquals(90.72f, UserProfile.getWeight(context), 0.01f);
        assertEquals("6ft 0in", summary(SettingsActivity.userHeightPrefKey));
    }

    @Test
    public void listTapCommitsAndCancelKeepsValue() {
        start(true);
        // With a step detector, row 2 is Calories and row 1 is Steps.
        tapListItem(SettingsActivity.goalTypePrefKey, 2);
        assertEquals(UserProfile.GoalType.CALORIES, UserProfile.getGoalType(context));
        assertEquals("Calories", summary(SettingsActivity.goalTypePrefKey));
        // Only the tapped entry is offered and stored, never the first one on the way
        tapListItem(SettingsActivity.goalTypePrefKey, 1);
        assertEquals(UserProfile.GoalType.STEPS, UserProfile.getGoalType(context));
        assertFalse(ShadowLog.getLogsForTag("Tracker").toString().contains("ec=pref_key_goal_type, ea=Time"));

        Dialog units = click(SettingsActivity.unitsPrefKey);
        // Cancel closes the units dialog and leaves the stored unit and its summary as they were.
        units.findViewById(R.id.btnCancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(units.isShowing());
        assertTrue(ActivityUtils.isMetric(context));
        assertEquals("Metric", summary(SettingsActivity.unitsPrefKey));
    }

    @Test
    public void informationAndAboutDialogs() {
        start(true);
        assertEquals(context.getString(R.string.heading_stride_length),
                text(click(SettingsActivity.strideLengthPrefKey), R.id.txtTitle));
        Dialog bmi = click(SettingsActivity.bmiPrefKey);
        assertEquals(Arrays.asList("BMI", "(Body mass index)"),
                Arrays.asList(text(bmi, R.id.txtTitle), text(bmi, R.id.txtSubTitle)));
        assertEquals("BMR", text(click(SettingsActivity.bmrPrefKey), R.id.txtTitle));
        // The version text starts with a line break ahead of the version number.
        assertEquals("\nVersion 1.0", text(click(SettingsActivity.aboutVersionPrefKey), R.id.txtAppVersion));
    }

    @Test
    public void resetRestoresDefaultsAndHomeFinishes() {
        start(true);
        // Clicking this preference puts height and weight back to 170 cm and 65 kg, and the height
        // summary follows.
        click(SettingsActivity.feedbackPrefKey);
        assertEquals(170f, UserProfile.getHeight(context), 0f);
        assertEquals(65f, UserProfile.getWeight(context), 0f);
        assertEquals("1m 70cm", summary(SettingsActivity.userHeightPrefKey));

        // The up/home item ends the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
