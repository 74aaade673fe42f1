/*
 * Checks the developer screen. Rows show the stored app state, and buttons flip each flag and
 * redraw its row. Other buttons start and stop tracking, dialogs list hour, today and yesterday
 * measurements, and menu items refresh or go home. start builds the activity with an explicit
 * intent and idles the looper. press clicks a button and returns a row's text, or, when row is 0,
 * the information text of the latest dialog. After the presses, the stored values are also checked
 * through ActivityUtils or UserProfile.
 */
package com.welmetia.android.settings;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.R;
import com.welmetia.android.TestData;
import com.welmetia.android.ftue.FtueActivity;
import com.welmetia.android.service.RecognitionService;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the developer screen shows the stored app state, flips it, and lists measurements. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; row and press read from it, so each test calls start before them.
     */
    private DeveloperActivity activity;

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    private void start() {
        activity = Robolectric.buildActivity(DeveloperActivity.class, new Intent(app, DeveloperActivity.class)).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private String row(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String press(int button, int row) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        // A row of 0 selects the latest dialog's text instead of a view on the screen.
        return row == 0 ? ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtInformation)).getText().toString() : row(row);
    }

    @Test
    public void showsStoredStateAndEachButtonFlipsItsRow() {
        // Three days and one hour back, so the row's day count reads 3.
        Date firstRun = new Date(System.currentTimeMillis() - (3 * 24 + 1) * 3600 * 1000L);
        ActivityUtils.setFirstRunTime(app, firstRun);
        // The best is one hour after the first run, and 5400 s shows as 1:30:00.
        Date best = new Date(firstRun.getTime() + 3600 * 1000L);
        UserProfile.setPersonalBest(app, 5400, UserProfile.GoalType.TIME, best);
        start();

        // The date in the row uses the pattern dd/MM/yyyy HH:mm:ss.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(firstRun) + " (3 days)", row(R.id.txtFirstRunTime));
        assertEquals("Running: FALSE", row(R.id.txtLoggingService));
        assertEquals(new SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(best) + " (1:30:00)",
                row(R.id.txtResetPersonalBest));

        // Each press flips one flag from its stored state, and the checks at the end confirm that
        // the new values were stored.
        assertEquals("Cumulative: FALSE", press(R.id.btnDisplayCumulative, R.id.txtDisplayCumulative));
        assertEquals("Status: FALSE", press(R.id.btnFirstRun, R.id.txtFirstRun));
        assertEquals("Seen Dialog: TRUE", press(R.id.btnSeenRateDialog, R.id.txtSeenRateDialog));
        assertEquals("Show: FALSE", press(R.id.btnShowHistory, R.id.txtShowHistory));
        assertEquals("Seen Goal Today: TRUE", press(R.id.btnSeenGoalNotigication, R.id.txtSeenGoalNotification));
        assertEquals("Seen PB Today: TRUE", press(R.id.btnSeenPBNotification, R.id.txtSeenPBNotification));
        assertEquals("Check Notifications: TRUE", press(R.id.btnCheckForNotifications, R.id.txtCheckForNotifications));
        // Resetting the personal best clears its date, shown as null, and sets its value to
        // 0:00:00.
        assertEquals("null (0:00:00)", press(R.id.btnResetPersonalBest, R.id.txtResetPersonalBest));

        assertFalse(ActivityUtils.isCumulativeChart(app));
        assertFalse(ActivityUtils.isFirstTimeUse(app));
        assertTrue(ActivityUtils.getStoredFlag(app, R.string.seen_rate_dialog));
        assertFalse(ActivityUtils.isHistoryVisible(app));
        assertTrue(ActivityUtils.isGoalNotificationSeen(app));
        assertTrue(ActivityUtils.isPersonalBestNotificationSeen(app));
        assertTrue(ActivityUtils.isCheckNotificationSet(app));
        assertEquals(0f, UserProfile.getPersonalBest(app, UserProfile.GoalType.TIME), 0f);
    }

    @Test
    public void loggingButtonStartsAndStopsTrackingAndFtueButtonOpensSetup() {
        start();
        // The first press starts the service and shows TRUE; the second stops it and stores
        // SERVICE_STOPPED.
        assertEquals("Running: TRUE", press(R.id.btnLoggingService, R.id.txtLoggingService));
        assertEquals(RecognitionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Running: FALSE", press(R.id.btnLoggingService, R.id.txtLoggingService));
        assertEquals(RecognitionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ActivityUtils.SERVICE_STOPPED, ActivityUtils.getTrackingState(app));

        activity.findViewById(R.id.btnLaunchFtue).performClick();
        assertEquals(FtueActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void measurementDialogsShowStoredData() {
        // Height is stored as 170 under SettingsActivity's key so the distance shown for 1000
        // steps is known.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(SettingsActivity.userHeightPrefKey, 170f).commit();
        start();
        // With no measurements stored yet, the dialog shows the empty message.
        assertEquals("No data available", press(R.id.btnHourData, 0));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The rows are stored after the activity starts, so the dialogs must read the database on
        // each press.
        TestData.store(0, hour, DetectedActivity.WALKING, 600, 1000);
        TestData.store(1, 10, DetectedActivity.RUNNING, 300, 500);

        String thisHour = press(R.id.btnHourData, 0);
        assertTrue(thisHour, thisHour.contains("walking: 0:10:00\n") && thisHour.contains("walking steps: 1000\n"));
        assertTrue(thisHour, thisHour.endsWith("distance: " + String.format("%.2f km", 0.68)));
        // Today shows 10 minutes of walking and no running; yesterday's running appears only in
        // the yesterday dialog.
        String today = press(R.id.btnTodayData, 0);
        assertTrue(today, today.contains("walking: 0:10:00\n") && today.contains("running: 0:00:00\n"));
        String yesterday = press(R.id.btnYesterdayData, 0);
        assertTrue(yesterday, yesterday.contains("running: 0:05:00\n") && yesterday.contains("running steps: 500\n"));
        assertTrue(yesterday, yesterday.contains("walking: 0:00:00\n"));
    }

    @Test
    public void refreshRedrawsAllRowsAndHomeFinishes() {
        start();
        ActivityUtils.setTrackingState(app, ActivityUtils.SERVICE_RUNNING);
        ActivityUtils.setHistoryVisible(app, false);
        // State changed behind the screen shows only after refresh redraws the rows.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("Running: TRUE", row(R.id.txtLoggingService));
        assertEquals("Show: FALSE", row(R.id.txtShowHistory));

        // The home menu item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
