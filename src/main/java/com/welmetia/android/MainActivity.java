package com.welmetia.android;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.dialogs.Dialogs;
import com.welmetia.android.fragments.MainPageAdapter;
import com.welmetia.android.ftue.FtueActivity;
import com.welmetia.android.settings.DeveloperActivity;
import com.welmetia.android.settings.SettingsActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hosts the three-tab pager. Tab positions are used directly as indexes into fragmentNames, so
 * that array needs one entry per page, in page order.
 */
public class MainActivity extends AppCompatActivity {


    private ViewPager viewPager;

    /**
     * Indexed by the selected tab position. A page without an entry here throws
     * ArrayIndexOutOfBoundsException when its tab is selected.
     */
    private String[] fragmentNames = {"TodayFragment", "WeekFragment", "MonthListFragment"};

    private Tracker analyticsTracker;


    /**
     * Runs from onDestroy. Deletes the measurements returned by getOlderThan(historyDays), but keeps any
     * that fall on the same calendar day as the personal best date for the current goal type. With
     * no personal best date, all of them are deleted.
     */
    private void deleteOldMeasurements() {
        // Remove old measurements, keeping the ones from the personal best day
        int historyDays = ActivityUtils.getHistoryDepthDays(this);
        HourMeasurementRepo measurementRepo = new HourMeasurementRepo(this.getApplicationContext());
        List<HourMeasurement> oldMeasurements = measurementRepo.getOlderThan(historyDays);
        int deletedCount = 0;

        Date personalBestDate = UserProfile.getPersonalBestDate(this, UserProfile.getGoalType(this));
        if (personalBestDate != null) {

            Calendar bestCal = Calendar.getInstance();
            bestCal.setTime(personalBestDate);

            Calendar measCal = Calendar.getInstance();
            for (HourMeasurement measurement : oldMeasurements) {
                measCal.setTime(measurement.getTimestamp());

                // The day is matched on year plus day of year, both in the default time zone.
                // Comparing DAY_OF_YEAR alone would also keep the same date from other years.
                boolean sameYear = (bestCal.get(Calendar.YEAR) == measCal.get(Calendar.YEAR));
                boolean sameDay = (bestCal.get(Calendar.DAY_OF_YEAR) == measCal.get(Calendar.DAY_OF_YEAR));
                if (!(sameYear && sameDay)) {
                    measurementRepo.delete(measurement);
                    deletedCount++;
                }
            }
        } else {
            measurementRepo.deleteOlderThanDays(historyDays);
        }
    }


    /**
     * Returns true when Play services report SUCCESS. Otherwise it shows the error dialog for that
     * result code, with request code 0, and returns false.
     */
    private boolean checkPlayServices() {
        boolean canTrack = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            canTrack = true;
            Log.d("MainActivity", "Location Services is Available");
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode, this, 0);
            errorDialog.show();
        }
        return canTrack;
    }


    // Switch the pager to the given tab
    public void showTab(int i) {
        viewPager.setCurrentItem(i);
    }

    @Override
    public void onBackPressed() {
        // Back steps one tab to the left at a time. The activity is left only from the first tab.
        if (viewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first tab, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous tab.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With readAgain false, the defaults from R.xml.settings are applied once, so values the
        // user has changed are not overwritten on later launches.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        analyticsTracker = application.getTracker(MyApplication.TrackerId.APP_TRACKER);



        // Enable action bar support
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.White));
        setSupportActionBar(toolbar);




        // Set up the pager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tabs can be built from its pages.
        viewPager.setAdapter(new MainPageAdapter(this, getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // When a tab is selected, show its page and report the screen view
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                analyticsTracker.setScreenName(fragmentNames[tab.getPosition()]);
                analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Tracking starts only for state 0 or 2, and only when Play services are available. Any
        // other state leaves tracking as it is.
        int state = ActivityUtils.getTrackingState(this);
        if (state == ActivityUtils.SERVICE_RUNNING || state == 0) {
            if (checkPlayServices()) {
                ActivityUtils.startTracking(this);
            }

        }

        // Set firstTime to be false
        if (ActivityUtils.isFirstTimeUse(this)) {
            // The flag is cleared right after the first-use screen is started, so that screen
            // appears once even if it is left early.
            Intent i = new Intent(this, FtueActivity.class);
            startActivity(i);
            ActivityUtils.setFirstTimeUse(this, false);
        }


        // Remember the first run time
        if (ActivityUtils.getFirstRunTime(this) == -1) {
            ActivityUtils.setFirstRunTime(this, new Date());
        }

        // Shall we show an alert to rate the app?
        if (Dialogs.shouldShowRateDialog(this)) {
            Dialogs.showRateDialog(this);
        }


        // Clear notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has shown, each time the activity is
        // created.
        notificationManager.cancelAll();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // By default, hide developer settings
        boolean showDevSettings = false;
        // showDevSettings is always false here, so the developer item stays hidden and its case in
        // onOptionsItemSelected can only be reached if something else makes it visible.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.developer_settings);
            item.setVisible(showDevSettings);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pruning runs on the main thread after super.onDestroy(), each time the activity is
        // destroyed, including configuration changes such as rotation.
        deleteOldMeasurements();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Ids not handled here fall through to the superclass.
        switch (id) {
            case R.id.action_settings: {
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                analyticsTracker.send(new HitBuilders.EventBuilder("Menu", "Settings").build());
                return true;
            }
            case R.id.developer_settings: {
                Intent i = new Intent(this, DeveloperActivity.class);
                startActivity(i);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Together with onResume, this keeps the app-running flag true only while the activity is
        // in the foreground.
        ActivityUtils.setAppRunning(this, false);
    }



    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.setAppRunning(this, true);
    }
}
