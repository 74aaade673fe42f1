/*
 * Supplies static helpers for an activity-tracking app: converting and formatting seconds,
 * distances, heights and weights for display, estimating calories from per-hour activity seconds,
 * and reading or writing flags and timestamps. Stored values live in two places. User settings
 * such as units, goals and body data come from the default SharedPreferences, often through
 * UserProfile. App flags, tracking state and chart mode go to a private preferences file named by
 * the package_name string resource. The calorie helpers take a bmr argument of the kind
 * getBasalMetabolicRate returns, and the distance helpers chain getStrideLength and isMetric.
 * Every writer uses commit, so each write finishes synchronously before the call returns.
 */
package com.welmetia.android.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.MeasurementTotals;
import com.welmetia.android.service.RecognitionService;
import com.welmetia.android.settings.SettingsActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActivityUtils {

    /**
     * Used as a raw key rather than a string resource. isAppRunning reads it with a default of
     * true, so the app counts as running until setAppRunning writes false.
     */
    public static final String KEY_APP_RUNNING = "key_app_running";

    /**
     * Written by startTracking and stopTracking under RecognitionService.KEY_SERVICE_RUNNING.
     * getTrackingState returns 0 when nothing was written, which matches neither constant.
     */
    public static final int SERVICE_STOPPED = 1;
    public static final int SERVICE_RUNNING = 2;

    public static final double METERS_PER_KILOMETER = 1000.0;
    public static final double CENTIMETERS_PER_METER = 100.0;
    public static final double CENTIMETERS_PER_INCH = 2.54;
    public static final double MILES_PER_KILOMETER = 0.621371192;
    public static final double POUNDS_PER_KILOGRAM = 2.204620;

    /**
     * Multipliers for the calorie helpers. MET_STILL applies to both tilting and unknown seconds,
     * and MET_ACTIVE and MET_REALLY_ACTIVE appear only in getTotalCalories.
     */
    public static final double MET_STILL = 1.3;
    public static final double MET_WALKING = 2.5;
    public static final double MET_RUNNING = 7.5;
    public static final double MET_BIKING = 4.5;
    public static final double MET_REALLY_ACTIVE = 2.9;
    public static final double MET_ACTIVE = 1.8;

    /**
     * Target unit for getElapsed, where all five values have a case.
     */
    public enum DurationUnit {MILLISECOND, SECOND, MINUTE, HOUR, DAY}

    /**
     * Converts seconds to fractional hours, e.g. 5400 gives 1.5. The float cast makes the division
     * non-integer, and the float result widens to the double return.
     */
    public static double toHours(int secondsActive) {
        return (float) secondsActive / 3600;
    }

    /**
     * The weight and length converters narrow to float, e.g. poundsToKg(143.3) is about 65.0.
     */
    public static float poundsToKg(double poundsActive) {
        return (float) (poundsActive / POUNDS_PER_KILOGRAM);
    }

    public static float kgToPounds(double kgActive) {
        return (float) (kgActive * POUNDS_PER_KILOGRAM);
    }

    public static float cmToInches(double cmActive) {
        return (float) (cmActive / CENTIMETERS_PER_INCH);
    }

    public static float inchesToCm(double inchesActive) {
        return (float) (inchesActive * CENTIMETERS_PER_INCH);
    }

    /**
     * Each calorie helper computes hours × MET × bmr / 24. One hour of walking with bmr = 1
     * gives 2.5 / 24 ≈ 0.104; with bmr = 24 it gives 2.5. Body weight enters only through bmr.
     */
    public static float getWalkingCalories(HourMeasurement measurement, double bmr) {

        float calories = 0;

        // Counts only walking seconds, so the result equals the walking term of getTotalCalories
        // for the same inputs.
        calories += toHours(measurement.getWalking()) * MET_WALKING * (bmr / 24);

        return calories;
    }

    /**
     * Adds tilting and unknown seconds together at MET_STILL. For example, 1800 s of each with bmr
     * 1604.69 is one hour × 1.3 × 66.86, about 86.9.
     */
    public static float getSedentaryCalories(HourMeasurement measurement, double bmr) {

        float calories = 0;

        calories += toHours(measurement.getTilting()) * MET_STILL * (bmr / 24);
        calories += toHours(measurement.getUnknown()) * MET_STILL * (bmr / 24);

        return calories;
    }

    public static float getRunningCalories(HourMeasurement measurement, double bmr) {

        float calories = 0;

        calories += toHours(measurement.getRunning()) * MET_RUNNING * (bmr / 24);

        return calories;
    }

    public static float getBicycleCalories(HourMeasurement measurement, double bmr) {

        float calories = 0;

        calories += toHours(measurement.getOnBicycle()) * MET_BIKING * (bmr / 24);

        return calories;
    }

    /**
     * Sums all seven activity buckets of one HourMeasurement, so it equals the walking, sedentary,
     * running and bicycle helpers plus the active and really-active terms. For example, one full
     * hour of running at bmr 1604.69 gives 7.5 × 66.86, about 501.5.
     */
    public static float getTotalCalories(HourMeasurement measurement, double bmr) {
        float calories = 0;

        calories += toHours(measurement.getActive()) * MET_ACTIVE * (bmr / 24);
        calories += toHours(measurement.getReallyActive()) * MET_REALLY_ACTIVE * (bmr / 24);
        calories += toHours(measurement.getWalking()) * MET_WALKING * (bmr / 24);
        calories += toHours(measurement.getOnBicycle()) * MET_BIKING * (bmr / 24);
        calories += toHours(measurement.getRunning()) * MET_RUNNING * (bmr / 24);
        calories += toHours(measurement.getTilting()) * MET_STILL * (bmr / 24);
        calories += toHours(measurement.getUnknown()) * MET_STILL * (bmr / 24);

        return calories;
    }

    /**
     * Measures from the given date to now and converts with TimeUnit, which truncates toward zero.
     * For example, 90 000 ms ago with MINUTE gives 1. A date in the future yields a negative
     * value.
     */
    public static long getElapsed(java.util.Date date, DurationUnit unit) {
        long duration = new java.util.Date().getTime() - date.getTime();

        switch (unit) {
            case MILLISECOND:
                // Keep as is
                break;
            case SECOND:
                duration = TimeUnit.MILLISECONDS.toSeconds(duration);
                break;
            case MINUTE:
                duration = TimeUnit.MILLISECONDS.toMinutes(duration);
                break;
            case DAY:
                duration = TimeUnit.MILLISECONDS.toDays(duration);
                break;
            case HOUR:
                duration = TimeUnit.MILLISECONDS.toHours(duration);
                break;
        }

        return duration;
    }

    /**
     * Folds each hour into one MeasurementTotals through its add method; an empty list returns the
     * newly constructed totals object untouched.
     */
    public static MeasurementTotals sumMeasurements(List<HourMeasurement> measurements) {
        MeasurementTotals totals = new MeasurementTotals();

        for (HourMeasurement m : measurements) {
            totals.add(m);
        }

        return totals;
    }

    /**
     * Renders seconds as H:MM:SS and clamps negatives to zero; the int casts drop fractional
     * seconds. For example, 3725.9 gives "1:02:05" and -5 gives "0:00:00".
     */
    public static String formatDuration(float duration) {
        float totalSeconds;

        if (duration < 0) {
            totalSeconds = 0;
        } else {
            totalSeconds = duration;
        }

        // Hours are not wrapped at 24, so 90000 gives "25:00:00".
        int hours = (int) (totalSeconds / 3600);
        int remainder = (int) (totalSeconds % 3600);
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        String duration_str =
                String.format("%01d:%02d:%02d", hours, minutes, seconds);

        return duration_str;
    }

    /**
     * Builds "Goal is …" from whole hours and minutes, or the bare text when isDone, and leaves
     * out leftover seconds. For example, 5400 gives "Goal is 1 hr 30 mins", 3600 gives "Goal is 1
     * hr " with a trailing space, and 0 gives just "Goal is ".
     */
    public static String formatGoal(float duration, boolean isDone) {
        float totalSeconds;

        if (duration < 0) {
            totalSeconds = 0;
        } else {
            totalSeconds = duration;
        }

        int hours = (int) (totalSeconds / 3600);
        int remainder = (int) (totalSeconds % 3600);
        int minutes = remainder / 60;

        String goal_str = "Goal is ";

        if (isDone) {
            goal_str = "";
        }

        if(hours == 1) {
            goal_str += String.format("%d hr ", hours);
        } else if(hours > 1) {
            goal_str += String.format("%d hrs ", hours);
        }

        if(minutes == 1) {
            goal_str += String.format("%d min", minutes);
        } else if(minutes > 1) {
            goal_str += String.format("%d mins", minutes);
        }

        // Checked after the text is built and replaces it entirely, so 30 seconds gives "< 1 min"
        // with no "Goal is " prefix whatever isDone is.
        if(duration > 0 && duration < 60) {
            return "< 1 min";
        }

        return goal_str;
    }

    /**
     * Works like formatGoal but puts the label on a second line, e.g. 5400 with "left" gives "1 hr
     * 30 mins\nleft". A zero minutes part is still printed, so 3600 gives "1 hr 0 mins\nleft".
     */
    public static String formatGoalWithLabel(float goal, boolean isDone, String label) {
        float goalSeconds;

        if (goal < 0) {
            goalSeconds = 0;
        } else {
            goalSeconds = goal;
        }

        int hours = (int) (goalSeconds / 3600);
        int remainder = (int) (goalSeconds % 3600);
        int minutes = remainder / 60;

        String goal_str = "";

        if(hours == 1) {
            goal_str += String.format(Locale.getDefault(), "%d hr ", hours);
        } else if(hours > 1) {
            goal_str += String.format(Locale.getDefault(), "%d hrs ", hours);
        }

        // This branch formats without Locale.getDefault(), unlike its siblings.
        if(minutes == 0) {
            goal_str += String.format("0 mins\n%s", label);
        } else if(minutes == 1) {
            goal_str += String.format(Locale.getDefault(), "%d min\n%s", minutes, label);
        } else if(minutes > 1) {
            goal_str += String.format(Locale.getDefault(), "%d mins\n%s", minutes, label);
        }

        // Tests the raw goal, not the clamped copy, so any value under a minute overrides the text
        // built above.
        if(goal > 0 && goal < 60) {
            goal_str = String.format("< 1 min\n%s", label);
        }

        // Done goals render on one line, e.g. "1 hr 30 mins left". This runs last, so it also
        // flattens the under-a-minute text.
        if(isDone) {
            goal_str = goal_str.replace("\n", " ");
        }

        return goal_str;
    }

    /**
     * Only TIME changes the output. It treats value as seconds and shows whole minutes through
     * formatMinutes; every other type prints the plain integer in the default locale.
     */
    public static String formatValue(int value, UserProfile.GoalType type) {
        String formatted = String.format(Locale.getDefault(), "%d", value);

        switch (type) {
            case TIME:
                formatted = formatMinutes(value);
                break;
            default:
                break;
        }

        return formatted;
    }

    /**
     * For TIME, value is seconds and goes to formatGoalWithLabel. STEPS and CALORIES put the
     * substitute after the unit, e.g. 1200 steps with "left" gives "1200 steps left". UNKNOWN
     * returns the empty string.
     */
    public static String formatProgress(int value, UserProfile.GoalType type, boolean isDone, String substitute) {
        String formatted = "";

        switch (type) {
            case TIME:
                formatted = formatGoalWithLabel(value, isDone, substitute);
                break;
            case STEPS:
                formatted = String.format(Locale.getDefault(), "%d steps %s", value, substitute);
                break;
            case CALORIES:
                formatted = String.format(Locale.getDefault(), "%d calories %s", value, substitute);
                break;
        }

        return formatted;
    }

    /**
     * UNKNOWN has no case and yields an empty string.
     */
    public static String getShortUnit(UserProfile.GoalType type) {
        String unit = "";

        switch (type) {
            case TIME:
                unit += "mins";
                break;
            case STEPS:
                unit += "steps";
                break;
            case CALORIES:
                unit += "cals";
                break;
        }

        return unit;
    }

        /**
         * Takes a signed gap in seconds: positive means time still needed, negative means the goal
         * was passed by that much. Needed minutes round up and surplus minutes round down, so 3630
         * gives "1 hr 1 min to your goal" while -3630 gives "1 hr over your goal".
         */
        public static String formatGoalDifference(float goal) {
        float gapSeconds;
        boolean overGoal;

        if (goal < 0) {
            gapSeconds = -goal;
            overGoal = true;
        } else {
            gapSeconds = goal;
            overGoal = false;
        }

        int hours = (int) (gapSeconds / 3600);
        float remainder = gapSeconds % 3600;
        int minutes;

        if (overGoal) {
            minutes = (int) Math.floor(remainder / 60.0f);
        } else {
            minutes = (int) Math.ceil(remainder / 60.0f);
        }

        String goal_str = "";

        if(hours == 1) {
            goal_str += String.format("%d hr", hours);
        } else if(hours > 1) {
            goal_str += String.format("%d hrs", hours);
        }

        if(minutes == 1) {
            goal_str += String.format(" %d min", minutes);
        } else if(minutes > 1) {
            goal_str += String.format(" %d mins", minutes);
        }

        // Replaces the hours and minutes text before the suffix is added, e.g. 30 gives "< 1 min
        // to your goal". A gap of exactly 0 leaves only the suffix with its leading space.
        if(gapSeconds > 0 && gapSeconds < 60) {
            goal_str = "< 1 min";
        }

        if (overGoal) {
            goal_str += " over your goal";
        } else {
            goal_str += " to your goal";
        }

        return goal_str;
    }

    /**
     * UNKNOWN has no case and yields an empty string.
     */
    public static String getUnitName(UserProfile.GoalType type) {
        String value = "";

        switch (type) {
            case TIME:
                value = "time";
                break;
            case STEPS:
                value = "step";
                break;
            case CALORIES:
                value = "calorie";
                break;
        }

        return value;
    }

    /**
     * Requests the service start and then records SERVICE_RUNNING. startService is asynchronous,
     * so the stored state reflects the request, not confirmation that the service is running.
     */
    public static void startTracking(Context context) {
        context.startService(new Intent(context, RecognitionService.class));

        ActivityUtils.setTrackingState(context, ActivityUtils.SERVICE_RUNNING);
    }

    /**
     * Writes to the private file that getTrackingState reads.
     */
    public static void setTrackingState(Context context, int state) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(RecognitionService.KEY_SERVICE_RUNNING, state);

        editor.commit();
    }

    /**
     * key is a string resource id resolved to the preference name. It pairs with getStoredFlag,
     * which reads false for unset flags.
     */
    public static void setStoredFlag(Context context, int key, Boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(key), value).commit();
    }

    public static void setFirstTimeUse(Context context, Boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.first_time_use), value).commit();
    }

    /**
     * Stores epoch milliseconds, which getNotificationResetCheck turns back into a Date.
     */
    public static void setNotificationResetCheck(Context context, java.util.Date date) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(context.getString(R.string.notification_reset_check), date.getTime()).commit();
    }

    public static void setAppRunning(Context context, boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_APP_RUNNING, value).commit();
    }

    /**
     * Float division keeps the fraction, e.g. 90 gives 1.5.
     */
    public static float secondsToMinutes(int time) {
        return ((float) time) / 60;
    }

    /**
     * Returns whole minutes truncated from seconds and clamps negatives to zero. For example, 59
     * gives "< 1", 0 gives "0" and 125 gives "2".
     */
    public static String formatMinutes(int time) {
        if(time < 0) {
            time = 0;
        }

        float timeInMinutes = secondsToMinutes(time);
        int minutes = (int) timeInMinutes;

        if(minutes == 0 && time > 0) {
            return "< 1";
        }

        return String.format(Locale.getDefault(), "%d", minutes);
    }

    public static void setPersonalBestNotificationSeen(Context context, boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.user_seen_personal_best_notification), value).commit();
    }

    /**
     * Steps × stride in metres ÷ 1000 gives kilometres, converted to miles unless the units
     * setting is metric. With a 170 cm height the stride is 68 cm, so 10000 steps give 6.8 km, or
     * about 4.23 miles.
     */
    public static double getDistance(Context c, int steps) {
        double centimeters = getStrideLength(c);
        double distance = steps * centimetersToMeters(centimeters) / METERS_PER_KILOMETER;

        if(!isMetric(c)) {
            distance = kilometersToMiles(distance);
        }

        return distance;
    }

    public static double centimetersToMeters(double centimeters) {
        return centimeters / CENTIMETERS_PER_METER;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers * MILES_PER_KILOMETER;
    }

    /**
     * Same arithmetic as getDistance, but always in kilometres whatever the units setting.
     */
    public static double getDistanceMetric(Context c, int steps) {
        double centimeters = getStrideLength(c);
        double distance = steps * centimetersToMeters(centimeters) / METERS_PER_KILOMETER;

        return distance;
    }

    /**
     * Rounds to two decimals and picks the suffix with the same isMetric check that getDistance
     * used, e.g. "6.80 km". The decimal separator follows the default locale.
     */
    public static String formatDistance(Context c, int steps) {
        String distance;
        double distanceDouble = getDistance(c, steps);

        if(isMetric(c)) {
            distance = String.format("%.2f km", distanceDouble);
        } else {
            distance = String.format("%.2f miles", distanceDouble);
        }

        return distance;
    }

    public static boolean getStoredFlag(android.content.Context context, int key) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(key), false);
    }

    /**
     * Defaults to true, so every call reports first use until setFirstTimeUse(false) is written.
     */
    public static boolean isFirstTimeUse(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(R.string.first_time_use), true);
    }

    public static boolean isPersonalBestNotificationSeen(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(R.string.user_seen_personal_best_notification), false);
    }

    public static boolean isCheckNotificationSet(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(R.string.check_notification), false);
    }

    /**
     * When nothing is stored, the default -1 produces a Date one millisecond before the epoch
     * rather than null.
     */
    public static java.util.Date getNotificationResetCheck(android.content.Context context) {
        long dateMillis = -1;
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        dateMillis = settings.getLong(context.getString(R.string.notification_reset_check), dateMillis);

        return new java.util.Date(dateMillis);
    }

    /**
     * Divides weight in kg by height in metres squared, e.g. 65 kg at 170 cm gives 65 / 2.89,
     * about 22.5. Because this is double division, a stored height of 0 gives Infinity, or NaN
     * when weight is also 0.
     */
    public static double getBodyMassIndex(android.content.Context context) {
        double kgs = UserProfile.getWeight(context);
        double meters = UserProfile.getHeight(context) / 100.0f;
        meters = Math.pow(meters, 2);

        return kgs / meters;
    }

    public static void setGoalNotificationSeen(Context context, boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.user_seen_goal_notification), value).commit();
    }

    public static boolean isGoalNotificationSeen(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(R.string.user_seen_goal_notification), false);
    }

    /**
     * Read from the default settings store; 60 days when unset.
     */
    public static int getHistoryDepthDays(android.content.Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.historyDepthPrefKey, 60);
    }

    public static boolean isCumulativeChart(android.content.Context context) {
        // Reads the same private-file key that setCumulativeChart writes. An unset key means
        // enabled.
        return context.getSharedPreferences(context.getString(R.string.package_name),Context.MODE_PRIVATE)
                .getBoolean(SettingsActivity.chartDisplayPrefKey, true);
    }

    public static void setCumulativeChart(Context context, Boolean cumulative) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.package_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(SettingsActivity.chartDisplayPrefKey, cumulative).commit();
    }

    public static void setHistoryVisible(Context context, boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.show_history), value).commit();
    }

    /**
     * Defaults to true, so history shows until setHistoryVisible(false) is written.
     */
    public static boolean isHistoryVisible(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(context.getString(R.string.show_history), true);
    }

    public static void setFirstRunTime(Context context, java.util.Date date) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(context.getString(R.string.first_run_time), date.getTime()).commit();
    }

    /**
     * Returns -1 when setFirstRunTime has never stored a value.
     */
    public static long getFirstRunTime(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getLong(context.getString(R.string.first_run_time), -1);
    }

    /**
     * The profile values come from the default settings. For example, a male of 170 cm, 65 kg and
     * age 30 gives 815.83 + 870.805 − 170.31 + 88.362, about 1604.69, which callers pass to the
     * calorie helpers as bmr.
     */
    public static double getBasalMetabolicRate(android.content.Context context) {
        double bmr = 0;
        boolean isMale = UserProfile.isMale(context);
        float heightCM = UserProfile.getHeight(context);
        float kgs = UserProfile.getWeight(context);
        int age = UserProfile.getAge(context);

        if(isMale) {
            // men: 88.362 + (13.397 × weight in kg) + (4.799 × height in cm) - (5.677 × age in years)
            bmr = 4.799 * heightCM;
            bmr += 13.397 * kgs;
            bmr -= 5.677 * age;
            bmr += 88.362;
        } else {
            // women: 447.593 + (9.247 × weight in kg) + (3.098 × height in cm) - (4.330 × age in years)
            bmr = 3.098 * heightCM;
            bmr += 9.247 * kgs;
            bmr -= 4.330 * age;
            bmr += 447.593;
        }

        return bmr;
    }

    /**
     * Stride in centimetres is 40% of height, e.g. 170 gives 68. Both distance helpers divide it
     * by 100 to get metres.
     */
    public static double getStrideLength(android.content.Context context) {
        return 0.4 * UserProfile.getHeight(context);
    }

    /**
     * Both notification switches read as enabled until the user stores a value.
     */
    public static boolean isGoalNotificationEnabled(android.content.Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.goalNotificationPrefKey, true);
    }

    public static boolean isPersonalBestNotificationEnabled(android.content.Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.personalBestNotificationPrefKey, true);
    }

    /**
     * Only the exact string "Metric" counts as metric. Any other stored value means imperial, and
     * a missing value means metric.
     */
    public static boolean isMetric(android.content.Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsActivity.unitsPrefKey, "Metric")
                .equals("Metric");
    }

    /**
     * Minutes left after removing whole hours, e.g. 5400 s gives 90 − 60 = 30. getWholeHours
     * floors the fractional hours from toHours.
     */
    public static int getRemainingMinutes(int duration) {
        int minutes = (int) secondsToMinutes(duration);
        int hours = getWholeHours(duration);

        return minutes - (hours * 60);
    }

    public static int getWholeHours(int duration) {
        return (int) Math.floor(toHours(duration));
    }

    /**
     * Requires both a step-detector sensor and API level 19 or newer.
     */
    public static boolean hasStepSensor(android.content.Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        boolean hasSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;
        boolean isKitKatOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        return hasSensor && isKitKatOrNewer;
    }

    /**
     * Returns 0 when unset, which is neither SERVICE_STOPPED nor SERVICE_RUNNING.
     */
    public static int getTrackingState(Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getInt(RecognitionService.KEY_SERVICE_RUNNING, 0);
    }

    public static void setCheckNotification(Context context, boolean value) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.check_notification), value).commit();
    }

    /**
     * Defaults to true when setAppRunning has never been called.
     */
    public static boolean isAppRunning(android.content.Context context) {
        String pName = context.getString(R.string.package_name);
        SharedPreferences settings = context.getSharedPreferences(pName, Context.MODE_PRIVATE);

        return settings.getBoolean(KEY_APP_RUNNING, true);
    }

    // Converts centimeters to feet and rounded inches, carrying 12 inches into a foot
    public static String formatHeightFeetInches(double cm)
    {
        // For example, 180 cm is 5.905 ft, giving "5ft 11in". 182.8 cm rounds to 12 inches and
        // carries to "6ft 0in", which keeps inches within 0–11.
        int totalFeet = (int) Math.floor(cm * 0.032808399);
        int inches = (int) Math.round((0.032808399 * cm - totalFeet) * 12.0);
        if (inches >= 12) {
            totalFeet++;
            inches = 0;
        }
        return String.format("%sft %sin", totalFeet, inches);
    }

    /**
     * Builds a market-scheme URI from the package_name string. startActivity throws
     * ActivityNotFoundException when no installed app handles it.
     */
    public static void openMarketPage(android.content.Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" +
                context.getResources().getString(R.string.package_name)));

        context.startActivity(intent);
    }

    /**
     * Asks the service to stop and then records SERVICE_STOPPED in the same private key that
     * startTracking sets.
     */
    public static void stopTracking(Context context) {
        context.stopService(new Intent(context, RecognitionService.class));

        ActivityUtils.setTrackingState(context, ActivityUtils.SERVICE_STOPPED);
    }
}
