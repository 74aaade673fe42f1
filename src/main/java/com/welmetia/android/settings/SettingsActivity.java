/*
 * Hosts the preference screen by placing a SettingsFragment in the activity's root content view,
 * and closes when the action bar home button is pressed. The public static strings name the
 * preference keys in one place where other classes can read them.
 */
package com.welmetia.android.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {

    /**
     * These are plain public static fields, not final, so they are not compile-time constants and
     * cannot be used as switch case labels.
     */
    public static String userHeightPrefKey = "pref_key_user_height";
    public static String userWeightPrefKey = "pref_key_user_weight";
    public static String userYearOfBirthPrefKey = "pref_key_user_year_of_birth";
    public static String userGenderPrefKey = "pref_key_user_gender";
    public static String strideLengthPrefKey = "pref_key_stride_length";
    public static String bmiPrefKey = "pref_key_bmi";
    public static String bmrPrefKey = "pref_key_bmr";
    public static String goalTypePrefKey = "pref_key_goal_type";
    public static String goalActivityDailyPrefKey = "pref_key_goal_activity_daily";
    public static String goalStepsDailyPrefKey = "pref_key_goal_steps_daily";
    public static String goalCaloriesDailyPrefKey = "pref_key_goal_calories_daily";
    public static String unitsPrefKey = "pref_key_units";
    public static String historyDepthPrefKey = "pref_key_history_depth";
    public static String chartDisplayPrefKey = "pref_key_chart_display";
    public static String goalNotificationPrefKey = "pref_key_goal_notification";
    public static String personalBestNotificationPrefKey = "pref_ket_personal_best_notification";
    public static String aboutVersionPrefKey = "pref_key_about_version";
    public static String feedbackPrefKey = "pref_key_feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display Home Button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // No setContentView is called; the fragment replaces whatever fills android.R.id.content,
        // through the framework fragment manager rather than the support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, enabled in onCreate, finishes the activity; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
