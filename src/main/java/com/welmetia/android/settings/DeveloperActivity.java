/*
 * Shows a developer screen that displays and flips stored app flags, and dumps recorded activity
 * measurements into message dialogs. onCreate binds each button to a handler that reads the
 * current stored value, writes the new one through ActivityUtils or UserProfile, then calls the
 * matching show method so its text row is redrawn from storage. Each show method reads one value
 * and writes it into one TextView, and refreshAll runs them together when the refresh menu item is
 * picked. The hour, today and yesterday buttons read HourMeasurementRepo and build a multi-line
 * report for Dialogs.showMessage.
 */
package com.welmetia.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmetia.android.R;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.database.MeasurementTotals;
import com.welmetia.android.dialogs.Dialogs;
import com.welmetia.android.ftue.FtueActivity;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.stats.UserProfile.GoalType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeveloperActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous click listeners below can pass the activity as a Context, because
     * inside those listeners this refers to the listener object, not the activity.
     */
    private Context context = this;

    /**
     * Redraws every status row from stored values and writes nothing, so it picks up any value
     * changed since the rows were last drawn.
     */
    private void refreshAll() {
        showFirstRunTime();
        showLoggingServiceStatus();
        showCumulativeStatus();
        showFirstRunStatus();
        showSeenRateDialog();
        showHistoryStatus();
        showSeenGoalNotification();
        showSeenPbNotification();
        showCheckNotifications();
        showResetPersonalBest();
    }

    private void showFirstRunTime() {
        // The stored first-run time is handed straight to the Date constructor, so it is taken as
        // milliseconds since the epoch.
        Date firstRunTime = new Date(ActivityUtils.getFirstRunTime(context));

        // The pattern gives day/month/four-digit year and 24-hour time with seconds; the bracketed
        // count that follows is what getElapsed returns for DAY units.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String formattedTime = formatter.format(firstRunTime);

        TextView firstRunTimeTextView = (TextView) findViewById(R.id.txtFirstRunTime);
        long timeElapsed = ActivityUtils.getElapsed(firstRunTime, ActivityUtils.DurationUnit.DAY);
        String timeMessage = String.format("%s (%s days)", formattedTime, timeElapsed);
        firstRunTimeTextView.setText(timeMessage);
    }

    private void showLoggingServiceStatus() {
        // Only the SERVICE_RUNNING state counts as running; any other state value shows as false.
        boolean isRunning = ActivityUtils.getTrackingState(context) == ActivityUtils.SERVICE_RUNNING;
        TextView loggingServiceText = (TextView) findViewById(R.id.txtLoggingService);
        // The upper-case %S conversion upper-cases the boolean, so the row reads Running: TRUE or
        // Running: FALSE; the other flag rows use the same conversion.
        String runningState = String.format("Running: %S", isRunning);
        loggingServiceText.setText(runningState);
    }

    private void showCumulativeStatus() {
        boolean cumulative = ActivityUtils.isCumulativeChart(context);
        TextView displayCumulativeText = (TextView) findViewById(R.id.txtDisplayCumulative);
        displayCumulativeText.setText(String.format("Cumulative: %S", cumulative));

    }

    private void showFirstRunStatus() {
        boolean isFirstTime = ActivityUtils.isFirstTimeUse(context);
        TextView firstRunText = (TextView) findViewById(R.id.txtFirstRun);
        firstRunText.setText(String.format("Status: %S", isFirstTime));
    }

    private void showSeenRateDialog() {
        // This flag is addressed by its string resource id through the generic stored-flag
        // accessor, and the toggle button passes the same id, so both read and write the same
        // flag.
        boolean seenRateDialog = ActivityUtils.getStoredFlag(context, R.string.seen_rate_dialog);
        TextView seenRateDialogText = (TextView) findViewById(R.id.txtSeenRateDialog);
        seenRateDialogText.setText(String.format("Seen Dialog: %S", seenRateDialog));
    }

    private void showHistoryStatus() {
        boolean showHistory = ActivityUtils.isHistoryVisible(context);
        TextView showHistoryText = (TextView) findViewById(R.id.txtShowHistory);
        showHistoryText.setText(String.format("Show: %S", showHistory));

    }

    private void showSeenGoalNotification() {
        boolean seenGoalNotification = ActivityUtils.isGoalNotificationSeen(context);
        TextView goalNotificationText = (TextView) findViewById(R.id.txtSeenGoalNotification);
        goalNotificationText.setText(String.format("Seen Goal Today: %S", seenGoalNotification));
    }

    private void showSeenPbNotification() {
        boolean seenPersonalBestNotification = ActivityUtils.isPersonalBestNotificationSeen(context);
        TextView personalBestNotificationText = (TextView) findViewById(R.id.txtSeenPBNotification);
        personalBestNotificationText.setText(String.format("Seen PB Today: %S", seenPersonalBestNotification));
    }

    private void showCheckNotifications() {
        boolean checkNotifications = ActivityUtils.isCheckNotificationSet(context);
        TextView checkNotificationsText = (TextView) findViewById(R.id.txtCheckForNotifications);
        checkNotificationsText.setText(String.format("Check Notifications: %S", checkNotifications));
    }

    /**
     * Shows the personal best for the current goal type as its date followed by its value in
     * brackets.
     */
    private void showResetPersonalBest() {
        GoalType personalBestGoalType = UserProfile.getGoalType(this);
        float personalBestValue = UserProfile.getPersonalBest(context, personalBestGoalType);
        Date personalBestDate = UserProfile.getPersonalBestDate(context, personalBestGoalType);
        // Stays the literal text null when no date is stored, so the row still renders.
        String dateText = "null";

        if (personalBestDate != null) {
            // EEE dd MMM gives the abbreviated weekday, two-digit day and abbreviated month in the
            // default locale, with no year.
            dateText = new SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(personalBestDate.getTime());
        }

        TextView personalBestText = (TextView) findViewById(R.id.txtResetPersonalBest);
        String text;
        // Time goals format the value as a duration; any other goal type prints the raw float, so
        // a stored 0 shows as 0.0 inside the brackets.
        if (UserProfile.getGoalType(this) == GoalType.TIME) {
            String personalBestDurationString = ActivityUtils.formatDuration(personalBestValue);
            text = String.format(Locale.getDefault(), "%s (%s)", dateText, personalBestDurationString);
        }
        else {
            text = String.format(Locale.getDefault(), "%s (%s)", dateText, personalBestValue);
        }

        personalBestText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and
        // attaching the listeners fails.
        setContentView(R.layout.activity_developer);

        // Display Home Button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // First Run Time
        showFirstRunTime();

        // Logging Service
        Button loggingServiceButton = (Button) findViewById(R.id.btnLoggingService);
        // A running service is stopped and any other state starts it; the row is then redrawn from
        // the state read back, not from the branch taken.
        loggingServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int trackingState = ActivityUtils.getTrackingState(context);
                if (trackingState == ActivityUtils.SERVICE_RUNNING) {
                    ActivityUtils.stopTracking(context);
                } else {
                    ActivityUtils.startTracking(context);
                }
                showLoggingServiceStatus();
            }
        });

        // Each row is drawn once right after its listener is attached, so the screen shows the
        // stored values as soon as it opens.
        showLoggingServiceStatus();

        // FTUE Activity
        Button ftueActivityButton = (Button) findViewById(R.id.btnLaunchFtue);
        ftueActivityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the first-run screen on top of this one; it does not touch the first-run
                // flag, which has its own toggle below.
                Intent ftueActivityIntent = new Intent(context, FtueActivity.class);
                context.startActivity(ftueActivityIntent);
            }
        });

        // Cumulative Display
        Button displayCumulativeButton = (Button) findViewById(R.id.btnDisplayCumulative);
        displayCumulativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with every toggle here, the value is read fresh on each click rather than
                // cached, so flipping stays correct even if it changed elsewhere since the screen
                // opened.
                boolean cumulative = ActivityUtils.isCumulativeChart(context);
                ActivityUtils.setCumulativeChart(context, !cumulative);
                showCumulativeStatus();
            }
        });

        showCumulativeStatus();

        // First run
        Button firstRunButton = (Button) findViewById(R.id.btnFirstRun);
        firstRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean firstTime = ActivityUtils.isFirstTimeUse(context);
                ActivityUtils.setFirstTimeUse(context, !firstTime);
                showFirstRunStatus();
            }
        });

        showFirstRunStatus();

        // Seen Rate Dialog
        Button seenRateDialogButton = (Button) findViewById(R.id.btnSeenRateDialog);
        seenRateDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean seenRateDialog = ActivityUtils.getStoredFlag(context, R.string.seen_rate_dialog);
                ActivityUtils.setStoredFlag(context, R.string.seen_rate_dialog, !seenRateDialog);
                showSeenRateDialog();
            }
        });

        showSeenRateDialog();

        // Show History
        Button showHistoryButton = (Button) findViewById(R.id.btnShowHistory);
        showHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showHistory = ActivityUtils.isHistoryVisible(context);
                ActivityUtils.setHistoryVisible(context, !showHistory);
                showHistoryStatus();
            }
        });

        showHistoryStatus();

        // Seen Goal Notification
        Button seenGoalNotificationButton = (Button) findViewById(R.id.btnSeenGoalNotigication);
        seenGoalNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean seenNotificationToday = ActivityUtils.isGoalNotificationSeen(context);
                ActivityUtils.setGoalNotificationSeen(context, !seenNotificationToday);
                showSeenGoalNotification();
            }
        });

        showSeenGoalNotification();

        // Seen Personal Best Notification
        Button seenPersonalBestNotificationButton = (Button) findViewById(R.id.btnSeenPBNotification);
        seenPersonalBestNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean seenNotificationToday = ActivityUtils.isPersonalBestNotificationSeen(context);
                ActivityUtils.setPersonalBestNotificationSeen(context, !seenNotificationToday);
                showSeenPbNotification();
            }
        });

        showSeenPbNotification();

        // Check Notifications
        Button checkNotificationsButton = (Button) findViewById(R.id.btnCheckForNotifications);
        checkNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkNotifications = ActivityUtils.isCheckNotificationSet(context);
                ActivityUtils.setCheckNotification(context, !checkNotifications);
                showCheckNotifications();
            }
        });

        showCheckNotifications();

        // Reset Personal Best
        Button resetPersonalBestButton = (Button) findViewById(R.id.btnResetPersonalBest);
        resetPersonalBestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 0, with no date, as the personal best for the current goal type, then redraws the row
                // from storage.
                GoalType personalBestGoalType = UserProfile.getGoalType(context);
                UserProfile.setPersonalBest(context, 0, personalBestGoalType, new Date(0));
                showResetPersonalBest();
            }
        });

        showResetPersonalBest();

        // Hour data
        Button hourDataButton = (Button) findViewById(R.id.btnHourData);
        hourDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new repo is built on each click; when getCurrent returns null the dialog keeps
                // the No data available text.
                HourMeasurementRepo repo = new HourMeasurementRepo(context);
                HourMeasurement current = repo.getCurrent();
                String message = "No data available";
                if (current != null) {
                    // Durations go through formatDuration while step counts print raw; every line
                    // ends in a newline except the distance line, so the dialog text has no
                    // trailing blank line.
                    message = String.format("in_vehicle: %s\n", ActivityUtils.formatDuration(current.getInVehicle()));
                    message += String.format("on_bicycle: %s\n", ActivityUtils.formatDuration(current.getOnBicycle()));
                    message += String.format("walking: %s\n", ActivityUtils.formatDuration(current.getWalking()));
                    message += String.format("running: %s\n", ActivityUtils.formatDuration(current.getRunning()));
                    message += String.format("still: %s\n", ActivityUtils.formatDuration(current.getStill()));
                    message += String.format("tilting: %s\n", ActivityUtils.formatDuration(current.getTilting()));
                    message += String.format("unknown: %s\n", ActivityUtils.formatDuration(current.getUnknown()));
                    message += String.format("on_foot: %s\n", ActivityUtils.formatDuration(current.getOnFoot()));
                    message += String.format("other: %s\n", ActivityUtils.formatDuration(current.getOther()));
                    message += String.format("walking steps: %s\n", current.getWalkingSteps());
                    message += String.format("running steps: %s\n", current.getRunningSteps());
                    message += String.format("NEAT steps: %s\n", current.getNeatSteps());
                    message += String.format("unknown steps: %s\n", current.getUnknownSteps());
                    // Distance is derived from the total step count by formatDistance, which also
                    // takes the context.
                    message += String.format("distance: %s", ActivityUtils.formatDistance(context, current.getTotalSteps()));
                }

                Dialogs.showMessage(context, "This Hour", message);
            }
        });

        // Today data
        Button todayDataButton = (Button) findViewById(R.id.btnTodayData);
        todayDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HourMeasurementRepo repo = new HourMeasurementRepo(context);
                // The day's records are summed into one MeasurementTotals; unlike the hour report
                // there is no empty-data message, so a day without records shows whatever totals
                // sumMeasurements returns for an empty list.
                List<HourMeasurement> dayMeasurements = repo.getToday();
                MeasurementTotals dayTotals = ActivityUtils.sumMeasurements(dayMeasurements);
                String message = String.format("in_vehicle: %s\n", ActivityUtils.formatDuration(dayTotals.inVehicle));
                message += String.format("on_bicycle: %s\n", ActivityUtils.formatDuration(dayTotals.onBicycle));
                message += String.format("walking: %s\n", ActivityUtils.formatDuration(dayTotals.walking));
                message += String.format("running: %s\n", ActivityUtils.formatDuration(dayTotals.running));
                message += String.format("still: %s\n", ActivityUtils.formatDuration(dayTotals.still));
                message += String.format("tilting: %s\n", ActivityUtils.formatDuration(dayTotals.tilting));
                message += String.format("unknown: %s\n", ActivityUtils.formatDuration(dayTotals.unknown));
                message += String.format("on_foot: %s\n", ActivityUtils.formatDuration(dayTotals.onFoot));
                message += String.format("other: %s\n", ActivityUtils.formatDuration(dayTotals.other));
                message += String.format("walking steps: %s\n", dayTotals.walkingSteps);
                message += String.format("running steps: %s\n", dayTotals.runningSteps);
                message += String.format("NEAT steps: %s\n", dayTotals.neatSteps);
                message += String.format("unknown steps: %s\n", dayTotals.unknownSteps);
                message += String.format("distance: %s", ActivityUtils.formatDistance(context, dayTotals.totalSteps));

                Dialogs.showMessage(context, "Today", message);
            }
        });

        // Yesterday data
        Button yesterdayDataButton = (Button) findViewById(R.id.btnYesterdayData);
        yesterdayDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HourMeasurementRepo repo = new HourMeasurementRepo(context);
                // Passes day offset -1 for the Yesterday dialog; the summing and report lines
                // match the Today handler line for line, so a field added to one report must be
                // added to the other.
                List<HourMeasurement> dayMeasurements = repo.getDay(-1);
                MeasurementTotals dayTotals = ActivityUtils.sumMeasurements(dayMeasurements);
                String message = String.format("in_vehicle: %s\n", ActivityUtils.formatDuration(dayTotals.inVehicle));
                message += String.format("on_bicycle: %s\n", ActivityUtils.formatDuration(dayTotals.onBicycle));
                message += String.format("walking: %s\n", ActivityUtils.formatDuration(dayTotals.walking));
                message += String.format("running: %s\n", ActivityUtils.formatDuration(dayTotals.running));
                message += String.format("still: %s\n", ActivityUtils.formatDuration(dayTotals.still));
                message += String.format("tilting: %s\n", ActivityUtils.formatDuration(dayTotals.tilting));
                message += String.format("unknown: %s\n", ActivityUtils.formatDuration(dayTotals.unknown));
                message += String.format("on_foot: %s\n", ActivityUtils.formatDuration(dayTotals.onFoot));
                message += String.format("other: %s\n", ActivityUtils.formatDuration(dayTotals.other));
                message += String.format("walking steps: %s\n", dayTotals.walkingSteps);
                message += String.format("running steps: %s\n", dayTotals.runningSteps);
                message += String.format("NEAT steps: %s\n", dayTotals.neatSteps);
                message += String.format("unknown steps: %s\n", dayTotals.unknownSteps);
                message += String.format("distance: %s", ActivityUtils.formatDistance(context, dayTotals.totalSteps));

                Dialogs.showMessage(context, "Yesterday", message);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the action_refresh item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.developer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh redraws all rows, home (enabled in onCreate) closes this screen, and any other
        // item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshAll();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
