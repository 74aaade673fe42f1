/*
 * Exercises MainActivity end to end under Robolectric. Each test seeds preferences or stored
 * hourly measurements, then launches the activity from the package's launcher intent. It checks
 * what the activity starts and shows, what it logs under the Tracker tag, and what it leaves in
 * the database. destroy walks the activity through pause, stop and destroy so that teardown work
 * runs. The @After hook drops the shared OrmLite helper so the next test opens a fresh database.
 * The main looper is idled after every lifecycle step, because posted work would otherwise not
 * have run when the assertions read state.
 */
package com.welmetia.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.dialogs.Dialogs;
import com.welmetia.android.fragments.MonthFragment;
import com.welmetia.android.ftue.FtueActivity;
import com.welmetia.android.service.RecognitionService;
import com.welmetia.android.settings.SettingsActivity;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh application from Robolectric, which is why the first test below sees
     * a first use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    /**
     * Uses the launcher intent rather than an empty one, so the activity receives what the home
     * screen sends. setup then carries it through resume.
     */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Completing the lifecycle lets the activity's destroy work run; the pruning test depends on
     * this.
     */
    private static void destroy(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns all Tracker-tagged log entries as one string, so the checks use contains on
     * fragments such as hit={t=screenview}.
     */
    private static String trackerLog() {
        return ShadowLog.getLogsForTag("Tracker").toString();
    }

    @Test
    public void launchShowsTabsStartsTrackingAndOpensSetupOnce() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before launch, so the empty notification count checked after launch shows that
        // launch removed it.
        notifications.notify(7, new Notification.Builder(app, "c").setContentTitle("old").build());

        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        boolean whiteTitle = false;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The toolbar draws its title in a child TextView it does not expose. The loop
            // therefore looks for a child whose text equals the title and whose colour is white.
            whiteTitle |= child instanceof TextView
                    && ((TextView) child).getText().equals(toolbar.getTitle())
                    && ((TextView) child).getCurrentTextColor() == Color.WHITE;
        }
        assertTrue(whiteTitle);

        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        String[] titles = app.getResources().getStringArray(R.array.tab_array);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        // First use: setup opened, first-run time recorded, tracking started, notifications cleared
        assertEquals(FtueActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ActivityUtils.isFirstTimeUse(app));
        // The first-run time is recorded at launch, so its gap from the test's own clock must be
        // non-negative and under a minute.
        long sinceFirstRun = new Date().getTime() - ActivityUtils.getFirstRunTime(app);
        assertTrue(sinceFirstRun >= 0 && sinceFirstRun < 60000);
        assertEquals(2, ActivityUtils.getTrackingState(app));
        assertEquals(RecognitionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        // On first use no dialog is shown, unlike the rate-dialog case from day five.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Selecting a tab shows its page and reports the screen view
        tabs.getTabAt(2).select();
        shadowOf(getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        boolean monthShown = false;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // getFragments can hold every page the pager keeps alive, so the Month page must both
            // carry the visible hint and actually be shown.
            monthShown |= page instanceof MonthFragment && page.getUserVisibleHint()
                    && page.getView().isShown();
        }
        assertTrue(monthShown);
        assertTrue(trackerLog().contains("screen=MonthListFragment hit={t=screenview}"));

        // Menu: developer item hidden, Settings opens the settings screen
        assertFalse(toolbar.getMenu().findItem(R.id.developer_settings).isVisible());
        // performIdentifierAction runs the same handler a tap would. That handler both starts
        // SettingsActivity and logs the Menu event.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trackerLog().contains("ec=Menu, ea=Settings"));

        // Back steps one tab left, and leaves from the first
        main.onBackPressed();
        // After selecting the third tab, back moves the pager from 2 to 1 to 0, and only the third
        // press finishes the activity.
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        destroy(controller);

        // Second launch: no setup again; a stopped tracker (state 1) is left stopped
        long firstRun = ActivityUtils.getFirstRunTime(app);
        // Forcing the stopped state before relaunch checks that launch respects it rather than
        // starting RecognitionService again.
        ActivityUtils.setTrackingState(app, ActivityUtils.SERVICE_STOPPED);
        MainActivity again = launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, ActivityUtils.getTrackingState(app));
        // The first-run time is written once; the second launch must not overwrite it.
        assertEquals(firstRun, ActivityUtils.getFirstRunTime(app));
    }

    @Test
    public void rateDialogFromDayFiveIsShownOnce() {
        ActivityUtils.setFirstTimeUse(app, false);
        // Five days plus one extra minute, so the elapsed time is just past the five-day mark
        // rather than exactly on it.
        ActivityUtils.setFirstRunTime(app,
                new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(5) - 60000));

        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Never closes the dialog without opening the store. The relaunch below shows that this
        // choice is remembered.
        dialog.findViewById(R.id.btnNever).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        destroy(controller);

        // Clears Robolectric's record of the latest dialog, so a null afterwards means the
        // relaunch showed none.
        ShadowAlertDialog.reset();
        MainActivity again = launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Called directly, the dialog appears despite the earlier Never. Rate opens the app's
        // store listing through an ACTION_VIEW market URI.
        Dialogs.showRateDialog(again);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btnRate).performClick();
        Intent market = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.welmetia.android", market.getData().toString());
        assertFalse(dialog.isShowing());
        assertTrue(trackerLog().contains("ec=Click, ea=RateNow"));
    }

    @Test
    public void destroyPrunesBeyondHistoryDepthButKeepsPersonalBestDay() {
        ActivityUtils.setFirstTimeUse(app, false);
        // With a 30-day history depth, the row 29 days back is within range. The rows 31 and 40
        // days back are older, so destroy may remove them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SettingsActivity.historyDepthPrefKey, 30).commit();
        HourMeasurement recent = TestData.store(29, 12, DetectedActivity.WALKING, 60, 0);
        TestData.store(31, 12, DetectedActivity.WALKING, 60, 0);
        HourMeasurement best = TestData.store(40, 9, DetectedActivity.WALKING, 900, 0);
        HourMeasurement bestSameDay = TestData.store(40, 18, DetectedActivity.WALKING, 60, 0);
        // 960 s is the best day's 900 + 60. The best points at the 09:00 row 40 days back, so that
        // whole day, including its 18:00 row, must survive pruning.
        UserProfile.setPersonalBest(app, 960, UserProfile.GoalType.TIME, best.getTimestamp());
        // The personal best's day of the year, one year earlier, is not the personal best's day
        Calendar yearBefore = Calendar.getInstance();
        yearBefore.setTime(best.getTimestamp());
        // Starting at 41 days, the loop walks back one day at a time, up to 800 days. It stops at
        // the date one year earlier that has the same day of the year as the best day. A row
        // stored there checks that pruning matches the personal best by full date, not by day of
        // year alone.
        int daysBack = 40;
        Calendar probe = Calendar.getInstance();
        do {
            daysBack++;
            probe.setTime(HourMeasurement.getCurrentHourStart());
            probe.add(Calendar.DAY_OF_MONTH, -daysBack);
        } while ((probe.get(Calendar.YEAR) != yearBefore.get(Calendar.YEAR) - 1
                || probe.get(Calendar.DAY_OF_YEAR) != yearBefore.get(Calendar.DAY_OF_YEAR))
                && daysBack < 800);
        TestData.store(daysBack, 9, DetectedActivity.WALKING, 60, 0);

        destroy(launch());

        List<Integer> left = new ArrayList<>();
        for (Object m : new HourMeasurementRepo(app).getAll()) {
            left.add(((HourMeasurement) m).getId());
        }
        // Exactly three rows remain: the recent one and both rows of the best day. The 31-day row
        // and the year-earlier row are gone.
        assertEquals(3, left.size());
        assertTrue(left.contains(recent.getId()));
        assertTrue(left.contains(best.getId()));
        assertTrue(left.contains(bestSameDay.getId()));
    }
}
