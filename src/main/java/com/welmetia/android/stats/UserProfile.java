/*
 * Reads the user's goal and body settings from the default SharedPreferences, and personal bests
 * from the private preferences file named by the package_name string. The time goal is returned in
 * seconds, matching the seconds that the ActivityUtils formatters take. Height and weight are read
 * as floats with a fallback to int, and ActivityUtils feeds them into BMR, BMI, stride length and
 * imperial display. Each personal best stores a float value and an epoch-millisecond date under
 * goal-specific keys.
 */
package com.welmetia.android.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmetia.android.R;
import com.welmetia.android.settings.SettingsActivity;

import java.util.Calendar;
import java.util.Date;

public class UserProfile {

    public enum GoalType {TIME, STEPS, CALORIES, UNKNOWN}

    /**
     * Returns -1 for UNKNOWN, since that type has no case.
     */
    public static int getGoal(Context context, GoalType type) {
        int v = -1;

        switch (type) {
            case TIME:
                v = getTimeGoal(context);
                break;
            case STEPS:
                v = getStepsGoal(context);
                break;
            case CALORIES:
                v = getCaloriesGoal(context);
                break;
        }

        return v;
    }

    /**
     * A missing setting means TIME. Any string other than "Time", "Steps" or "Calories" yields
     * UNKNOWN, for which getGoal returns -1 and getGoalUnit returns an empty string.
     */
    public static GoalType getGoalType(Context context) {
        String goalStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsActivity.goalTypePrefKey, "Time");

        GoalType goalType = GoalType.UNKNOWN;

        if(goalStr.equals("Time")) {
            goalType = GoalType.TIME;
        } else if(goalStr.equals("Steps")) {
            goalType = GoalType.STEPS;
        } else if(goalStr.equals("Calories")) {
            goalType = GoalType.CALORIES;
        }

        return goalType;
    }

    public static String getGoalUnit(GoalType type) {
        String unit = "";

        switch (type) {
            case TIME:
                unit = "minutes";
                break;
            case STEPS:
                unit = "steps";
                break;
            case CALORIES:
                unit = "calories";
                break;
        }

        return unit;
    }

    /**
     * Writes value and date together in a single commit. UNKNOWN writes nothing but still commits.
     */
    public static void setPersonalBest(Context context, float value, GoalType goalType, Date date) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        switch (goalType) {
            case TIME:
                editor.putFloat(context.getString(R.string.personal_best_time), value);
                editor.putLong(context.getString(R.string.personal_best_time_date), date.getTime());
                break;
            case STEPS:
                editor.putFloat(context.getString(R.string.personal_best_steps), value);
                editor.putLong(context.getString(R.string.personal_best_steps_date), date.getTime());
                break;
            case CALORIES:
                editor.putFloat(context.getString(R.string.personal_best_calories), value);
                editor.putLong(context.getString(R.string.personal_best_calories_date), date.getTime());
                break;
        }

        editor.commit();
    }

    /**
     * Returns 0.0 when no best is stored or the type is UNKNOWN.
     */
    public static float getPersonalBest(Context context, GoalType goalType) {
        float value = 0.0f;

        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        switch (goalType) {
            case TIME:
                value = prefs.getFloat(context.getResources()
                        .getString(R.string.personal_best_time), 0.0f);
                break;
            case STEPS:
                value = prefs.getFloat(context.getResources()
                        .getString(R.string.personal_best_steps), 0.0f);
                break;
            case CALORIES:
                value = prefs.getFloat(context.getResources()
                        .getString(R.string.personal_best_calories), 0.0f);
                break;
        }

        return value;
    }

    /**
     * The setting holds minutes, defaulting to 60, so the default goal is 3600 seconds.
     */
    public static int getTimeGoal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.goalActivityDailyPrefKey, 60) * 60;
    }

    public static int getStepsGoal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.goalStepsDailyPrefKey, 10000);
    }

    /**
     * Returns null when the stored date is 0, which is also the unset default, or when the type is
     * UNKNOWN.
     */
    public static Date getPersonalBestDate(Context context, GoalType goalType) {
        Date date = null;
        Long millis = 0L;

        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        switch (goalType) {
            case TIME:
                millis = prefs.getLong(context.getResources()
                        .getString(R.string.personal_best_time_date), 0L);
                break;
            case STEPS:
                millis = prefs.getLong(context.getResources()
                        .getString(R.string.personal_best_steps_date), 0L);
                break;
            case CALORIES:
                millis = prefs.getLong(context.getResources()
                        .getString(R.string.personal_best_calories_date), 0L);
                break;
        }

        if (millis != 0L) {
            date = new Date(millis);
        }

        return date;
    }

    public static int getCaloriesGoal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.goalCaloriesDailyPrefKey, 300);
    }

    /**
     * Height in centimetres. If the key holds an int, getFloat's ClassCastException triggers an
     * int read; if that also fails, the first exception is rethrown. An unset height reads 0.
     */
    public static float getHeight(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        float result;

        try {
            result = prefs.getFloat(SettingsActivity.userHeightPrefKey, 0f);
        } catch (ClassCastException e) {

            try {
                result = prefs.getInt(SettingsActivity.userHeightPrefKey, 0);
            } catch (ClassCastException e2) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Whole metres only, e.g. 170 cm gives 1.
     */
    public static int getHeightMeters(Context context) {
        float heightCentimeters = getHeight(context);
        double heightMeters = ActivityUtils.centimetersToMeters(heightCentimeters);

        return (int) Math.floor(heightMeters);
    }

    /**
     * Centimetres above the whole metres, e.g. 170 gives 170 − 100 = 70, and 175.6 gives 76.
     */
    public static int getHeightCentimeterRemainder(Context context) {
        float heightCentimeters = getHeight(context);

        // Get centimeters
        int cms = getHeightMeters(context) * 100;

        return Math.round(heightCentimeters - cms);
    }

    /**
     * For example, 182.8 cm is 5.997 ft: 5 whole feet plus 11.97 inches, which round to 12, so 6
     * is returned. getHeightInches returns 0 for the same height, keeping the pair consistent.
     */
    public static int getHeightFeet(Context context) {
        // Convert centimeters to whole feet, carrying a rounded-up 12 inches into the feet
        double heightCm = getHeight(context);
        double heightFeet = heightCm * 0.0328083990;

        int feet = (int) Math.floor(heightFeet);
        double inches = (heightFeet - feet) * 12;
        int roundedInches = (int) Math.round(inches);

        if (roundedInches >= 12) {
            feet++;
        }

        return feet;
    }

    /**
     * For example, 180 cm is 5.905 ft, leaving 10.87 inches, which round to 11.
     */
    public static int getHeightInches(Context context) {
        // Convert centimeters to the inches left over after whole feet

        double heightCm = getHeight(context);
        double heightFeet = heightCm * 0.0328083990;

        int feet = (int) Math.floor(heightFeet);
        double exactInches = (heightFeet - feet) * 12;
        int inches = (int) Math.round(exactInches);

        if (inches >= 12) {
            inches = 0;
        }

        return inches;
    }

    /**
     * Stores floats, so getHeight and getWeight take their first, float read path.
     */
    public static void resetBodyDefaults(Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(SettingsActivity.userHeightPrefKey, 170.0f);
        editor.putFloat(SettingsActivity.userWeightPrefKey, 65.0f);
        editor.commit();
    }

    /**
     * Weight in kilograms, with the same float-then-int fallback as getHeight; unset reads 0.
     */
    public static float getWeight(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        float result;

        try {
            result = prefs.getFloat(SettingsActivity.userWeightPrefKey, 0f);
        } catch (ClassCastException e) {

            try {
                result = prefs.getInt(SettingsActivity.userWeightPrefKey, 0);
            } catch (ClassCastException e2) {
                throw e;
            }
        }

        return result;
    }

    public static int getBirthYear(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.userYearOfBirthPrefKey, 1985);
    }

    /**
     * Subtracts calendar years only, using the same 1985 default as getBirthYear; month and day of
     * birth are not considered.
     */
    public static int getAge(Context context) {
        int birthYear = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.userYearOfBirthPrefKey, 1985);

        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);

        return currentYear - birthYear;
    }

    /**
     * Any stored value other than exactly "Male" selects the female branch of
     * getBasalMetabolicRate.
     */
    public static boolean isMale(Context context) {
        String gender = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsActivity.userGenderPrefKey, "Male");

        return gender.equals("Male");
    }

}
