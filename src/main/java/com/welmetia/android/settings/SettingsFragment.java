/*
 * Shows the user's units, body data, goals and history length as a preference screen, with each
 * summary written in the chosen units, and opens dialogs or number pickers when an item is
 * clicked. onCreate loads the preference XML, attaches click listeners that open Dialogs and send
 * analytics events, adapts the goal list and the step goal to whether a step sensor exists, and
 * then fills the summaries. onResume registers the fragment for shared-preference changes and
 * refreshes the list summaries, and onPause unregisters it. Each change to a shared preference
 * refreshes the changed list item first and then every computed summary. The initializing flag
 * stops analytics events during the onResume refresh.
 */
package com.welmetia.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.dialogs.Dialogs;

import java.util.Locale;

/**
 * Allows the user to view and modify their settings.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Shared analytics tracker taken from the application in onCreate before any listener is
	 * attached, then used by the click handlers and by updateSummary.
	 */
	private Tracker tracker;
	/**
	 * Cached unit choice, read in onCreate and re-read in updateSummary when the units list
	 * changes, so summaries and pickers opened later use the current units.
	 */
	private boolean metric;
	/**
	 * When false, the step goal preference is removed from the screen in onCreate, so code that
	 * looks it up must be guarded by this flag, or findPreference returns null.
	 */
	private boolean hasStepDetector;
	/**
	 * True from construction and after each onPause until onResume has refreshed the summaries;
	 * while true, updateSummary sends no events, so a reload is not counted as a user change.
	 */
	private boolean initializing = true;

	/**
	 * Update all summary boxes connected to each option.
	 */
	private void updateSummaries() {

		final Activity activity = getActivity();

		// The stride length summary
		final Preference strideLength = (Preference) findPreference(SettingsActivity.strideLengthPrefKey);
		double value = ActivityUtils.getStrideLength(getActivity());
		// Stride length is stored in centimetres; imperial users see it converted to inches. For
		// example, 70.0 in metric shows "70.0cm", and the default locale may print "70,0cm".
		String summary = metric ? String.format(Locale.getDefault(), "%.1fcm", value) : String.format(Locale.getDefault(), "%.1fin", ActivityUtils.cmToInches(value));
		strideLength.setSummary(summary);

		// The birth year summary
		final Preference birthYear = (Preference) findPreference(SettingsActivity.userYearOfBirthPrefKey);
		// The birth year is shown as a plain integer.
		birthYear.setSummary(Integer.toString(UserProfile.getBirthYear(activity)));

		// The weight summary
		final Preference weight = (Preference) findPreference(SettingsActivity.userWeightPrefKey);
		float weightValue = UserProfile.getWeight(activity);
		// %.0f rounds to whole units, so a stored 72.6 kg shows "73kg".
		summary = metric ? String.format(Locale.getDefault(), "%.0fkg", weightValue) : String.format(Locale.getDefault(), "%.0flb", ActivityUtils.kgToPounds(weightValue));
		weight.setSummary(summary);

		final Preference height = (Preference) findPreference(SettingsActivity.userHeightPrefKey);
		// Metric height is split into whole metres and the leftover centimetres, for example "1m
		// 75cm".
		if (metric) { // Check whether the user has imperial or metric set up
			summary = String.format(Locale.getDefault(), "%dm %dcm", UserProfile.getHeightMeters(activity), UserProfile.getHeightCentimeterRemainder(activity));
		} else { // Convert metric height to feet and inches
			summary = ActivityUtils.formatHeightFeetInches(UserProfile.getHeight(activity));
		}
		height.setSummary(summary);

		final Preference bmi = (Preference) findPreference(SettingsActivity.bmiPrefKey);
		// BMI is shown with one decimal; it is recomputed here on every refresh, so a weight or
		// height change updates it.
		bmi.setSummary(String.format(Locale.getDefault(), "%.1f", ActivityUtils.getBodyMassIndex(activity)));

		final Preference bmr = (Preference) findPreference(SettingsActivity.bmrPrefKey);
		bmr.setSummary(String.format(Locale.getDefault(), "%.0f kcal", ActivityUtils.getBasalMetabolicRate(activity)));

		final Preference timeGoal = (Preference) findPreference(SettingsActivity.goalActivityDailyPrefKey);
		timeGoal.setSummary(ActivityUtils.formatGoal(UserProfile.getTimeGoal(activity), true));

		// The step goal preference exists only when a step sensor was found.
		if (hasStepDetector) {
			final Preference stepGoal = (Preference) findPreference(SettingsActivity.goalStepsDailyPrefKey);
			stepGoal.setSummary(String.format("%s steps", UserProfile.getStepsGoal(activity)));
		}

		final Preference calorieGoal = (Preference) findPreference(SettingsActivity.goalCaloriesDailyPrefKey);
		calorieGoal.setSummary(String.format("%s calories", UserProfile.getCaloriesGoal(activity)));

		final Preference historyDepth = (Preference) findPreference(SettingsActivity.historyDepthPrefKey);
		historyDepth.setSummary(String.format("%s days", ActivityUtils.getHistoryDepthDays(activity)));
	}

	/**
	 * Update the summary box connected to a specific preference.
	 * 
	 * @param preference
	 *            the preference connected with the box
	 */
	private void updateSummary(Preference preference) {
		// Only list preferences get their summary here, set to the label of the selected entry;
		// all other summaries come from updateSummaries. A null preference fails instanceof, so
		// the call does nothing.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			listPreference.setSummary(listPreference.getEntry());
			// metric must be refreshed here, before onSharedPreferenceChanged calls
			// updateSummaries, so that the new units apply to every summary at once.
			if (preference.getKey().equals(SettingsActivity.unitsPrefKey)) {
				metric = ActivityUtils.isMetric(getActivity());
			}
			if (!initializing) {
				// Event category is the preference key and action is the selected label.
				tracker.send(new HitBuilders.EventBuilder(preference.getKey(), listPreference.getEntry().toString()).build());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = getActivity();

		// Obtain the shared Tracker instance.
		tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerId.APP_TRACKER);
		// Hits sent through the tracker after this call are attributed to this screen's class
		// name.
		tracker.setScreenName(getClass().getSimpleName());

		metric = ActivityUtils.isMetric(context);
		hasStepDetector = ActivityUtils.hasStepSensor(context);

		// Sets the activity theme before the preference hierarchy is loaded below.
		context.setTheme(R.style.DimGreyText);
		// Must come before every findPreference call below, which would otherwise return null.
		addPreferencesFromResource(R.xml.settings);

		String versionName;
		try {
			// Flag 0 asks only for basic package info of this app's own package.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException exception) {
			// Give up
			versionName = getString(R.string.unknown);
		}

		final Preference version = (Preference) findPreference(SettingsActivity.aboutVersionPrefKey);
		version.setSummary(versionName);
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				tracker.send(new HitBuilders.EventBuilder(SettingsActivity.aboutVersionPrefKey, "Click").build());
				Dialogs.showAboutDialog(context);
				// Returning false leaves the click unconsumed, so default handling still runs.
				return false;
			}
		});

		final Preference reset = (Preference) findPreference(SettingsActivity.feedbackPrefKey);
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				tracker.send(new HitBuilders.EventBuilder(SettingsActivity.feedbackPrefKey, "Click").build());
				// Restores the body measurements to their defaults through UserProfile.
				UserProfile.resetBodyDefaults(context);
				return false;
			}
		});

		final Preference strideLength = (Preference) findPreference(SettingsActivity.strideLengthPrefKey);
		strideLength.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Dialogs.showMessage(context, getString(R.string.heading_stride_length), getString(R.string.stride_length_information));
				tracker.send(new HitBuilders.EventBuilder("Click", "Stride_Length_Information").build());
				return false;
			}
		});

		final Preference bmi = (Preference) findPreference(SettingsActivity.bmiPrefKey);
		bmi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Dialogs.showMessageWithSubtitle(context, getString(R.string.title_bmi), getString(R.string.bmi_information), getString(R.string.subtitle_bmi));
				tracker.send(new HitBuilders.EventBuilder("Click", "BMI_Information").build());
				return false;
			}
		});

		final Preference bmr = (Preference) findPreference(SettingsActivity.bmrPrefKey);
		bmr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Dialogs.showMessageWithSubtitle(context, getString(R.string.title_bmr), getString(R.string.bmr_information), getString(R.string.subtitle_bmr));
				tracker.send(new HitBuilders.EventBuilder("Click", "BMR_Information").build());
				return false;
			}
		});

		final Preference birthYear = (Preference) findPreference(SettingsActivity.userYearOfBirthPrefKey);
		birthYear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Year picker range is 1900 to 2015 and starts at the stored birth year.
				Dialogs.showNumberPicker(context, SettingsActivity.userYearOfBirthPrefKey, getString(R.string.message_year_of_birth), "", 1900, 2015, UserProfile.getBirthYear(context));
				tracker.send(new HitBuilders.EventBuilder("Click", "Year_Information").build());
				return false;
			}
		});

		final Preference height = (Preference) findPreference(SettingsActivity.userHeightPrefKey);
		height.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The unit check happens at click time, so the pickers match the current setting:
				// metres 0–2 with centimetres 0–99, or feet 0–8 with inches 0–11.
				if (metric) {
					Dialogs.showTwoNumberPickers(context, SettingsActivity.userHeightPrefKey, "Select your height", "m", 0, 2, UserProfile.getHeightMeters(context), "cm", 0, 99, UserProfile.getHeightCentimeterRemainder(context));
				} else {
					Dialogs.showTwoNumberPickers(context, SettingsActivity.userHeightPrefKey, "Select your height", "ft", 0, 8, UserProfile.getHeightFeet(context), "in", 0, 11, UserProfile.getHeightInches(context));
				}
				tracker.send(new HitBuilders.EventBuilder("Click", "Height_Information").build());
				return false;
			}
		});

		final Preference weight = (Preference) findPreference(SettingsActivity.userWeightPrefKey);
		weight.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (metric) {
					Dialogs.showNumberPicker(context, SettingsActivity.userWeightPrefKey, "Select your weight", "kg", 0, 300, UserProfile.getWeight(context));
				} else {
					// The imperial upper bound is 300 kg converted to pounds and rounded, which
					// keeps the same limit as the metric picker; the starting value is the stored
					// kilograms converted to pounds.
					Dialogs.showNumberPicker(context, SettingsActivity.userWeightPrefKey, "Select your weight", "lb", 0, Math.round(ActivityUtils.kgToPounds(300.0)), ActivityUtils.kgToPounds(UserProfile.getWeight(context)));
				}
				tracker.send(new HitBuilders.EventBuilder("Click", "Weight_Information").build());
				return false;
			}
		});

		// The list of goals is different depending on whether the device has a step detector
		final ListPreference goalType = (ListPreference) findPreference(SettingsActivity.goalTypePrefKey);
		if (hasStepDetector) {
			// Entries and values come from the same array, so the stored value equals the label
			// shown.
			goalType.setEntries(R.array.goal_type);
			goalType.setEntryValues(R.array.goal_type);
		} else {
			goalType.setEntries(R.array.goal_type_no_step_detector);
			goalType.setEntryValues(R.array.goal_type_no_step_detector);
		}

		final Preference timeGoal = (Preference) findPreference(SettingsActivity.goalActivityDailyPrefKey);
		timeGoal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				int goal = UserProfile.getGoal(context, UserProfile.GoalType.TIME);
				// The time goal is one stored value, split into whole hours (0–23) and remaining
				// minutes (0–59) for the two pickers.
				Dialogs.showTwoNumberPickers(context, SettingsActivity.goalActivityDailyPrefKey, getString(R.string.message_time_goal), "hr", 0, 23, ActivityUtils.getWholeHours(goal), "mins", 0, 59, ActivityUtils.getRemainingMinutes(goal));
				tracker.send(new HitBuilders.EventBuilder("Click", "Goal_Time").build());
				return false;
			}
		});

		if (!hasStepDetector) {
			// The step goal should only be displayed for devices with a step detector
			final Preference stepGoal = (Preference) findPreference(SettingsActivity.goalStepsDailyPrefKey);
			final PreferenceCategory goals = (PreferenceCategory) findPreference(getString(R.string.prefs_goal));
			// Removes the step goal from the goals category, so it is never shown, clicked or
			// summarised.
			goals.removePreference(stepGoal);
		} else {
			final Preference stepGoal = (Preference) findPreference(SettingsActivity.goalStepsDailyPrefKey);
			stepGoal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Steps picker accepts 1 to 1,000,000.
					Dialogs.showNumberPicker(context, SettingsActivity.goalStepsDailyPrefKey, getString(R.string.message_steps_goal), "steps", 1, 1000000, UserProfile.getStepsGoal(context));
					tracker.send(new HitBuilders.EventBuilder("Click", "Goal_Steps").build());
					return false;
				}
			});
		}

		final Preference calorieGoal = (Preference) findPreference(SettingsActivity.goalCaloriesDailyPrefKey);
		calorieGoal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Calories picker accepts 1 to 5000.
				Dialogs.showNumberPicker(context, SettingsActivity.goalCaloriesDailyPrefKey, getString(R.string.message_calories_goal), "calories", 1, 5000, UserProfile.getCaloriesGoal(context));
				tracker.send(new HitBuilders.EventBuilder("Click", "Goal_Calories").build());
				return false;
			}
		});

		final Preference historyDepth = (Preference) findPreference(SettingsActivity.historyDepthPrefKey);
		historyDepth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// History depth picker accepts 1 to 365 days.
				Dialogs.showNumberPicker(context, SettingsActivity.historyDepthPrefKey, getString(R.string.message_history_depth), "days", 1, 365, ActivityUtils.getHistoryDepthDays(context));
				tracker.send(new HitBuilders.EventBuilder("Click", "History_depth").build());
				return false;
			}
		});

		// Update all summaries so they show the current values
		updateSummaries();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Colours the root view that the base class created.
		v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ActivityBackground));
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so no change callbacks reach a paused
		// fragment.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Makes the next onResume refresh run without sending analytics events.
		initializing = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Visits top-level items and the direct children of groups, one level deep only;
		// preferences inside a nested group within a group are not refreshed here.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			Preference preference = getPreferenceScreen().getPreference(i);
			if (preference instanceof PreferenceGroup) {
				PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
				for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
					updateSummary(preferenceGroup.getPreference(j));
				}
			} else {
				updateSummary(preference);
			}
		}
		// From here on, list changes are sent as analytics events.
		initializing = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key may name a value that has no preference on this screen; findPreference then
		// returns null and updateSummary ignores it, while updateSummaries still recomputes
		// derived values such as BMI after a weight change.
		final Preference preference = (Preference) findPreference(key);
		updateSummary(preference);
		updateSummaries();
	}
}
