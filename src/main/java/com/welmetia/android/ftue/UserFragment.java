/*
 * Collects gender, height, weight and year of birth and writes them to the default shared
 * preferences. Each slider holds an offset from a base (110 cm; 40 or 50 kg; the year 90 years
 * back), and getHeight, getWeight and getYearOfBirth add the base back. Picking a gender sets the
 * bases and animates all three sliders to that gender's defaults. Drags animate too, while the
 * arrow buttons step a slider by one and refresh its labels directly. Defaults are applied when
 * the page first becomes visible, and the hosting activity calls saveProfile to persist the values
 * and log them to analytics.
 */
package com.welmetia.android.ftue;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gc.materialdesign.views.Slider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Profile of the user.
 */
public class UserFragment extends Fragment {

    private TextView heightMetricText;
    private TextView heightImperialText;
    private TextView weightMetricText;
    private TextView weightImperialText;
    private TextView yobText;
    private Slider heightSlider;
    private Slider weightSlider;
    private Slider yearSlider;
    private ImageButton btnFemale;
    private ImageButton btnMale;
    private Context context;

    /**
     * Set by setMale and setFemale; decides which gender string saveProfile stores.
     */
    private boolean male;
    /**
     * Bases added to the slider offsets; baseHeight stays 0 until a gender is first chosen, which
     * setUserVisibleHint uses to detect the first display.
     */
    private int baseHeight;
    private int baseWeight;
    private int baseYear;
    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        context = getContext();

        tracker = ((MyApplication) getActivity().getApplication()).getTracker(
                MyApplication.TrackerId.APP_TRACKER);
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        btnMale = (ImageButton) rootView.findViewById(R.id.btnMale);
        btnFemale = (ImageButton) rootView.findViewById(R.id.btnFemale);
        btnMale.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setMale();
            }
        });
        btnFemale.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setFemale();
            }
        });

        heightMetricText = (TextView) rootView.findViewById(R.id.txtHeightMetric);
        heightImperialText = (TextView) rootView.findViewById(R.id.txtHeightImperial);
        heightSlider = (Slider) rootView.findViewById(R.id.sliderHeight);
        // With a maximum offset of 100, the highest height is 110 + 100 = 210 cm.
        heightSlider.setMax(100);
        heightSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // If the slider already holds value, the animation runs from the value to itself
                // and only refreshes the labels.
                animateHeight(value);
            }
        });
        ImageButton btnHeightPrevious = (ImageButton) rootView.findViewById(R.id.btnHeightPrevious);
        btnHeightPrevious.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The arrow buttons set the slider without animating, so they update the labels
                // themselves.
                int height = heightSlider.getValue() - 1;
                heightSlider.setValue(height);
                updateHeightLabels(height);
            }
        });
        ImageButton btnHeightNext = (ImageButton) rootView.findViewById(R.id.btnHeightNext);
        btnHeightNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int height = heightSlider.getValue() + 1;
                heightSlider.setValue(height);
                updateHeightLabels(height);
            }
        });

        weightMetricText = (TextView) rootView.findViewById(R.id.txtWeightMetric);
        weightImperialText = (TextView) rootView.findViewById(R.id.txtWeightImperial);
        weightSlider = (Slider) rootView.findViewById(R.id.sliderWeight);
        // A maximum offset of 100 allows up to 150 kg with the male base of 50 and 140 kg with the
        // female base of 40.
        weightSlider.setMax(100);
        weightSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                animateWeight(value);
            }
        });
        ImageButton btnWeightPrevious = (ImageButton) rootView.findViewById(R.id.btnWeightPrevious);
        btnWeightPrevious.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int weight = weightSlider.getValue() - 1;
                weightSlider.setValue(weight);
                updateWeightLabels(weight);
            }
        });
        ImageButton btnWeightNext = (ImageButton) rootView.findViewById(R.id.btnWeightNext);
        btnWeightNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int weight = weightSlider.getValue() + 1;
                weightSlider.setValue(weight);
                updateWeightLabels(weight);
            }
        });

        yobText = (TextView) rootView.findViewById(R.id.txtYob);
        yearSlider = (Slider) rootView.findViewById(R.id.sliderYear);
        // A maximum offset of 80 over a base 90 years back means the latest selectable year is ten
        // years before the current one.
        yearSlider.setMax(80);
        yearSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                animateYearOfBirth(value);
            }
        });
        ImageButton btnYearPrevious = (ImageButton) rootView.findViewById(R.id.btnYearPrevious);
        btnYearPrevious.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int year = yearSlider.getValue() - 1;
                yearSlider.setValue(year);
                updateYearLabel(year);
            }
        });
        ImageButton btnYearNext = (ImageButton) rootView.findViewById(R.id.btnYearNext);
        btnYearNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int year = yearSlider.getValue() + 1;
                yearSlider.setValue(year);
                updateYearLabel(year);
            }
        });

        return rootView;
    }

    /**
     * Male defaults: height offset 177 - 110 = 67 and weight offset 84 - 50 = 34, so the sliders
     * land on 177 cm and 84 kg; the year offset is 1980 minus the base, aiming the year slider at
     * 1980.
     */
    private void setMale() {
        male = true;
        btnMale.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_selected));
        btnFemale.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_unselected));
        baseHeight = 110;
        baseWeight = 50;
        baseYear = lowestYearOfBirth();
        animateHeight(177 - baseHeight);
        animateWeight(84 - baseWeight);
        animateYearOfBirth(1980 - baseYear);
    }

    /**
     * Same steps as setMale with a lower weight base: 164 - 110 = 54 and 69 - 40 = 29 give 164 cm
     * and 69 kg, and the year slider is aimed at 1980.
     */
    private void setFemale() {
        male = false;
        btnMale.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_unselected));
        btnFemale.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_selected));
        baseHeight = 110;
        baseWeight = 40;
        baseYear = lowestYearOfBirth();
        animateHeight(164 - baseHeight);
        animateWeight(69 - baseWeight);
        animateYearOfBirth(1980 - baseYear);
    }

    /**
     * Computed from the device clock each time a gender is picked, so the year base moves with the
     * current calendar year.
     */
    private int lowestYearOfBirth() {
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        return thisYear - 90;
    }

    /**
     * Converts the slider offset back to centimetres, e.g. offset 67 + base 110 = 177.
     */
    private int getHeight() {
        return heightSlider.getValue() + baseHeight;
    }

    private int getWeight() {
        return weightSlider.getValue() + baseWeight;
    }

    private int getYearOfBirth() {
        return yearSlider.getValue() + baseYear;
    }

    private void animateHeight(int value) {
        // Starts from the slider's current offset and calls updateHeightLabels on every frame, so
        // text and slider move together over 500 ms; value is an offset, not a height.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(heightSlider.getValue(), value);
        heightAnimator.setDuration(500);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                heightSlider.setValue(value);
                updateHeightLabels(value);
            }
        });
        heightAnimator.start();
    }

    private void updateHeightLabels(int value) {
        // The parameter is an offset; adding the base gives the height in centimetres shown in
        // both units, e.g. 67 becomes 177 cm.
        value = baseHeight + value;
        heightMetricText.setText(String.format("%scm", value));
        heightImperialText.setText(ActivityUtils.formatHeightFeetInches(value));
    }

    private void animateWeight(int value) {
        ValueAnimator weightAnimator = ValueAnimator.ofInt(weightSlider.getValue(), value);
        weightAnimator.setDuration(500);
        weightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                weightSlider.setValue(value);
                updateWeightLabels(value);
            }
        });
        weightAnimator.start();
    }

    private void updateWeightLabels(int value) {
        value = baseWeight + value;
        weightMetricText.setText(String.format("%skg", value));
        // The %.0f pattern rounds the pound value to a whole number, formatted for the default
        // locale.
        weightImperialText.setText(String.format(Locale.getDefault(),
                "%.0flb", ActivityUtils.kgToPounds(value)));
    }

    private void animateYearOfBirth(int value) {
        // Uses the same steps as animateHeight: animates the year offset from its current value
        // and relabels on each frame.
        ValueAnimator yobAnimator = ValueAnimator.ofInt(yearSlider.getValue(), value);
        yobAnimator.setDuration(500);
        yobAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                yearSlider.setValue(value);
                updateYearLabel(value);
            }
        });
        yobAnimator.start();
    }

    private void updateYearLabel(int value) {
        // Shows the absolute year, base plus offset, as plain digits.
        value = baseYear + value;
        yobText.setText(String.format("%s", value));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The defaults are set the first time the page shows, so the choices survive a swipe back.
        if (isVisibleToUser && baseHeight == 0) {
            setMale();
        }
    }

    /**
     * Saves the user profile.
     */
    public void saveProfile() {
        // Called by the hosting activity's Save action; reads the sliders through getHeight,
        // getWeight and getYearOfBirth, so it depends on the bases set by a gender choice.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (male) {
            editor.putString(SettingsActivity.userGenderPrefKey, "Male");
            tracker.send(new HitBuilders.EventBuilder("Preference_isMale", "Male").build());
        } else {
            editor.putString(SettingsActivity.userGenderPrefKey, "Female");
            tracker.send(new HitBuilders.EventBuilder("Preference_isMale", "Female").build());
        }
        // Height and weight are stored as floats although the sliders produce whole numbers; the
        // year is stored as an int.
        editor.putFloat(SettingsActivity.userHeightPrefKey, getHeight());
        editor.putFloat(SettingsActivity.userWeightPrefKey, getWeight());
        editor.putInt(SettingsActivity.userYearOfBirthPrefKey, getYearOfBirth());
        // commit writes synchronously, so the values are persisted before the activity finishes
        // right after this call.
        editor.commit();
        // Analytics events are sent after the commit, each carrying the value as the event action
        // text.
        tracker.send(new HitBuilders.EventBuilder("Preference_height",
                Integer.toString(getHeight())).build());
        tracker.send(new HitBuilders.EventBuilder("Preference_weight",
                Integer.toString(getWeight())).build());
        tracker.send(new HitBuilders.EventBuilder("Preference_yob",
                Integer.toString(getYearOfBirth())).build());
    }
}
