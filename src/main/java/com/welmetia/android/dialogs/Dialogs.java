/*
 * Static helpers that build and show the app's custom dialogs: a plain message, one or two number
 * pickers for settings, a rate prompt and an about box. Each helper inflates its own layout, wires
 * its buttons to dismiss the dialog and shows it at once. The picker dialogs pass the chosen
 * numbers to saveNumberSetting, which combines them for each preference key and stores the result
 * through putIntPref or putFloatPref. Both of those also send an analytics event.
 * shouldShowRateDialog and showRateDialog share a stored seen flag, so once the prompt has been
 * shown, shouldShowRateDialog returns false.
 */
package com.welmetia.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.settings.SettingsActivity;

import java.util.Date;

public class Dialogs {
	
	/**
	 * Writes one float to the default shared preferences and logs the key and value as an
	 * analytics event; context must be an Activity whose application is a MyApplication, or the
	 * casts throw ClassCastException.
	 */
	private static void putFloatPref(Context context, String key, float value) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putFloat(key, value);

        MyApplication app = (MyApplication)((Activity)context).getApplication();
        Tracker tracker = app.getTracker(MyApplication.TrackerId.APP_TRACKER);

        tracker.send(
                new HitBuilders.EventBuilder(
                        key,  String.valueOf(value)
                ).build());

		// The edit is only written here, after the analytics event has been sent; commit writes
		// synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Works like putFloatPref but stores an int, with the same Activity and MyApplication
	 * requirement on context.
	 */
	private static void putIntPref(Context context, String key, int value) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putInt(key, value);

        MyApplication app = (MyApplication)((Activity)context).getApplication();
        Tracker tracker = app.getTracker(MyApplication.TrackerId.APP_TRACKER);

        tracker.send(
                new HitBuilders.EventBuilder(
                    key,  String.valueOf(value)
                ).build());

		editor.commit();
	}
	
	/**
	 * Passes a null subtitle, which leaves the subtitle line empty.
	 */
	public static void showMessage(Context context, String title, String message) {
		showMessageWithSubtitle(context, title, message, null);
	}
	
	public static void showMessageWithSubtitle(Context context, String title, String message, String subtitle) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.information_dialog, null);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setView(dialogLayout);
        final AlertDialog dialog = dlgBuilder.create();

        TextView txtTitle = (TextView)dialogLayout.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        // A null subtitle leaves the view empty; any other subtitle is wrapped in parentheses,
        // e.g. kg becomes (kg).
        String subtitleText = "";
        if (subtitle != null) subtitleText = String.format("(%s)", subtitle);

        TextView txtSubTitle = (TextView)dialogLayout.findViewById(R.id.txtSubTitle);
        txtSubTitle.setText(subtitleText);

        TextView txtMessage = (TextView)dialogLayout.findViewById(R.id.txtInformation);
        txtMessage.setText(message);

        Button btnOK = (Button)dialogLayout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            btnOK.setStateListAnimator(null);

        dialog.show();
	}
	
	/**
	 * Shows one picker bounded by min and max; OK saves the picked value through
	 * saveNumberSetting, and Cancel closes without saving.
	 */
	public static void showNumberPicker(final Context context, final String key, String headerText, 
			String unitText, int min, int max, float value) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.preference_number_picker_dialog, null);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setView(dialogLayout);
        final AlertDialog dialog = dlgBuilder.create();

        TextView txtHeading = (TextView)dialogLayout.findViewById(R.id.txtHeading);
        txtHeading.setText(headerText);

        TextView txtUnits = (TextView)dialogLayout.findViewById(R.id.txtUnits);
        txtUnits.setText(unitText);

        final NumberPicker picker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // NumberPicker holds only ints, so the stored float is rounded, e.g. 72.6 shows as 73.
        picker.setValue(Math.round(value));

        Button btnCancel = (Button)dialogLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnOK = (Button)dialogLayout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // There is no second picker, so 0 is passed as the right value and adds nothing
                // for keys that combine two values.
                saveNumberSetting(context, key, picker.getValue(), 0);
                dialog.dismiss();
            }
        });

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            btnCancel.setStateListAnimator(null);
            btnOK.setStateListAnimator(null);
        }

        dialog.show();
	}
	
	/**
	 * Shows two pickers, each with its own range and unit label; on OK, saveNumberSetting combines
	 * the two values according to the key.
	 */
	public static void showTwoNumberPickers(final Context context, final String key, String headerText, 
			String unitText, int min, int max, float value, String unitsTwoText, int minTwo, int maxTwo, float valueTwo) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.preference_double_number_picker_dialog, null);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setView(dialogLayout);
        final AlertDialog dialog = dlgBuilder.create();

        TextView txtHeading = (TextView)dialogLayout.findViewById(R.id.txtHeading);
        txtHeading.setText(headerText);

        TextView txtUnits = (TextView)dialogLayout.findViewById(R.id.txtUnits);
        txtUnits.setText(unitText);

        TextView txtUnitsTwo = (TextView)dialogLayout.findViewById(R.id.txtUnitsTwo);
        txtUnitsTwo.setText(unitsTwoText);

        final NumberPicker pickerLeft = (NumberPicker)dialogLayout.findViewById(R.id.number_picker);
        pickerLeft.setMinValue(min);
        pickerLeft.setMaxValue(max);
        pickerLeft.setValue(Math.round(value));

        final NumberPicker pickerRight = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_two);
        pickerRight.setMinValue(minTwo);
        pickerRight.setMaxValue(maxTwo);
        pickerRight.setValue(Math.round(valueTwo));

        Button btnCancel = (Button)dialogLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnOK = (Button)dialogLayout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Both current picker values are passed on, and saveNumberSetting decides from the
                // key whether the right one is used.
                saveNumberSetting(context, key, pickerLeft.getValue(), pickerRight.getValue());
                dialog.dismiss();
            }
        });

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            btnCancel.setStateListAnimator(null);
            btnOK.setStateListAnimator(null);
        }

        dialog.show();
	}
	
	/**
	 * Returns true only when at least 5 days have elapsed since the first run and the seen flag is
	 * unset; e.g. a first run six days ago with no flag gives true, four days ago gives false.
	 */
	public static boolean shouldShowRateDialog(Context context) {		

        // If we've been around for a while and haven't asked, consider it
        long firstRun = ActivityUtils.getFirstRunTime(context);
        long elapsed = ActivityUtils.getElapsed(new Date(firstRun), ActivityUtils.DurationUnit.DAY);
        boolean hasSeenRateQuestion = ActivityUtils.getStoredFlag(context, R.string.seen_rate_dialog);

        return (elapsed >= 5 && !hasSeenRateQuestion);
	}
	
	/**
	 * Both buttons log a click event and dismiss the dialog; only Rate also opens the store page
	 * through ActivityUtils.
	 */
	public static void showRateDialog(final Context context) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.rate_dialog, null);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setView(dialogLayout);
        final AlertDialog dialog = dlgBuilder.create();
        MyApplication app = (MyApplication)((Activity)context).getApplication();
        final Tracker tracker = app.getTracker(MyApplication.TrackerId.APP_TRACKER);

		// Mark as seen so it isn't asked again (even if declined)
        ActivityUtils.setStoredFlag(context, R.string.seen_rate_dialog, true);

		Button btnRate = (Button)dialogLayout.findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                tracker.send(
                        new HitBuilders.EventBuilder(
                                "Click",  "RateNow"
                        ).build());
                ActivityUtils.openMarketPage(context);
	 			dialog.dismiss();
			}
		});

		Button btnNever = (Button)dialogLayout.findViewById(R.id.btnNever);
		btnNever.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

                tracker.send(
                        new HitBuilders.EventBuilder(
                                "Click",  "NoThanks"
                        ).build());
				dialog.dismiss();
			}
		});

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            btnRate.setStateListAnimator(null);
            btnNever.setStateListAnimator(null);
        }

        dialog.show();
	}
	
	/**
	 * Turns picker values into the stored form for each known key. A key not matched below saves
	 * nothing, and the dialog still closes. Keys with a single value ignore rightValue.
	 */
	private static void saveNumberSetting(Context context, String key, int value, int rightValue) {

		if (key.equals(SettingsActivity.userYearOfBirthPrefKey)) {			
			putIntPref(context, key, value);
		}
		else if (key.equals(SettingsActivity.userHeightPrefKey)) {
			// Metric height is value*100 + rightValue stored as an int, e.g. 1 and 75 give 175;
			// otherwise value*12 + rightValue gives inches, e.g. 5 and 10 give 70, which
			// inchesToCm converts and is stored as a float, so the stored type follows the unit
			// setting.
			if (ActivityUtils.isMetric(context))
				putIntPref(context, key, (value * 100) + rightValue);
			else
				putFloatPref(context, key, ActivityUtils.inchesToCm((value * 12) + rightValue));
		}
		else if (key.equals(SettingsActivity.userWeightPrefKey)) {
			// Metric weight is stored as the picked int; otherwise the value goes through
			// poundsToKg and is stored as a float.
			if (ActivityUtils.isMetric(context))
				putIntPref(context, key, value);
			else
				putFloatPref(context, key, ActivityUtils.poundsToKg(value));
		}
		else if (key.equals(SettingsActivity.goalActivityDailyPrefKey)) {			
			// The two pickers combine as value*60 + rightValue, e.g. 1 and 30 give 90.
			putIntPref(context, key, (value * 60) + rightValue);
		}
		else if (key.equals(SettingsActivity.goalStepsDailyPrefKey)) {
			putIntPref(context, key, value);
		}
		else if (key.equals(SettingsActivity.goalCaloriesDailyPrefKey)) {			
			putIntPref(context, key, value);			
		}
		else if (key.equals(SettingsActivity.historyDepthPrefKey)) {
			putIntPref(context, key, value);					
		}	
	}

	/**
	 * Shows the about box with the installed version name, or the unknown string if the package
	 * lookup throws NameNotFoundException.
	 */
	public static void showAboutDialog(Context context) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.about_dialog, null);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setView(dialogLayout);
        final AlertDialog dialog = dlgBuilder.create();

        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = context.getResources().getString(R.string.unknown);
        }

        TextView appVersion = (TextView)dialogLayout.findViewById(R.id.txtAppVersion);
        // The leading newline puts an empty line above the version text.
        appVersion.setText(String.format("\nVersion %s", versionName));

        Button btnOK = (Button)dialogLayout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Disable shadows for buttons (on Lollipop and above)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            btnOK.setStateListAnimator(null);

        dialog.show();
    }
}
