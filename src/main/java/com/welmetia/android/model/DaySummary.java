/*
 * Builds a one-day view model from four activity values, calories and steps. From them it derives
 * the summary text and secondary icon for the chosen goal type, a total, a day label, the goal, an
 * icon ranking the day against that goal, and coloured progress slices. The constructor fills
 * everything at once, and setPersonalBest re-ranks the icon afterwards.
 */
package com.welmetia.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.android.flatprogress.Slice;
import com.welmetia.android.R;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Summary of the activity of a single day
 */
public class DaySummary {

    private Context context;

    public UserProfile.GoalType measureType;

    public String summaryText;

    public Drawable secondaryIcon;

    // In the unit of measureType (seconds for TIME); calories in calories
    public int neat, walking, running, cycling, calories;

    private Calendar date;

    public String dateLabel;
    public String caloriesText;
    public int steps;

    public float totalTime;
    public int goal;

    public List<Slice> progressBars;

    public Drawable icon;

    public int position;

    private boolean personalBest;




    public DaySummary(Context context, int neat, int walking, int running, int cycling,
                      int calories, Calendar when, int position, int steps, UserProfile.GoalType measureType) {


        this.context = context;
        this.neat = neat;
        this.walking = walking;
        this.running = running;
        this.cycling = cycling;

        // Sum of the four activity values; getValue uses it as the day's value when measureType is
        // TIME.
        totalTime = neat + walking + running + cycling;

        // Reads the constructor parameters directly, since steps and calories are not yet copied
        // into the fields here; a goal type outside these three leaves summaryText and
        // secondaryIcon null.
        switch (measureType) {
            case TIME:
                summaryText = ActivityUtils.formatDuration(totalTime);
                secondaryIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_clock);
                break;
            case STEPS:
                summaryText = String.format(Locale.getDefault(), "%d", steps);
                secondaryIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_steps_24dp);
                break;
            case CALORIES:
                summaryText = String.format(Locale.getDefault(), "%d", calories);
                secondaryIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_burn);
                break;
        }

        this.calories = Math.round(calories);
        caloriesText = String.valueOf(calories);

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd MMM", Locale.getDefault());
        // Uses the default locale for day and month names and is upper-cased, e.g. "MONDAY 05 MAR"
        // in English.
        dateLabel = dateFormat.format(when.getTime()).toUpperCase();

        date = when;

        this.position = position;

        this.steps = steps;

        this.measureType = measureType;

        // Get the goal, in the unit of the values above (the time goal in seconds)
        goal = UserProfile.getGoal(this.context, measureType);

        // Must follow the goal, steps and measureType assignments, since the icon thresholds read
        // both getValue and goal.
        chooseIcon();

        buildProgressBars();

    }



    /**
     * One slice per activity, in the order cycling, NEAT, walking, running, each sized by its raw
     * value and coloured from resources.
     */
    private void buildProgressBars() {
        progressBars = new ArrayList<>();
        progressBars.add(new Slice(ContextCompat.getColor(context, R.color.Cycling), cycling));
        progressBars.add(new Slice(ContextCompat.getColor(context, R.color.NEAT), neat));
        progressBars.add(new Slice(ContextCompat.getColor(context, R.color.Walking), walking));
        progressBars.add(new Slice(ContextCompat.getColor(context, R.color.Running), running));
    }


    /**
     * Personal best wins. Otherwise, with goal 600 the warning level is 300: a value of 0 or 250
     * gives the lazy icon, 400 the silver medal, and 600 or more the trophy. A goal of 0 makes any
     * positive value a trophy.
     */
    private void chooseIcon() {
        float warningLevel = 0.5F;

        if (personalBest) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_personal_best_24dp);
        } else {

            if (getValue() <= 0) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_lazy_inverted);
            } else {
                float warnValue = goal * warningLevel;
                if (getValue() < warnValue) {
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_lazy_inverted);
                } else if (getValue() >= goal) {
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_trophy_24dp);
                }else  {
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_silver_medal_24dp);
                }
            }
        }
    }

    /**
     * Always uses the UK locale, so it gives English short names like "MON" whatever the device
     * language.
     */
    public String getDayName() {
        return date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.UK).toUpperCase();
    }



    /**
     * Re-picks the icon, since the constructor chose it while personalBest was still false.
     */
    public void setPersonalBest(boolean personalBest) {
        this.personalBest = personalBest;
        chooseIcon();
    }


    public boolean isPersonalBest() {
        return personalBest;
    }


    /**
     * Larger of goal and value, e.g. goal 10000 with 12000 steps gives 12000, so a scale built on
     * it holds both.
     */
    public float getMaximum() {
        return Math.max(goal, getValue());
    }

    public float getValue() {
        float value = 0;

        switch (measureType) {
            case TIME:
                value = totalTime;
                break;
            case STEPS:
                value = steps;
                break;
            case CALORIES:
                value = calories;
                break;
        }

        return value;
    }


}
