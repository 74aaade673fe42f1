/*
 * Exercises the recognition service from start to stop: the boot receiver, turning detection
 * results into seconds on the current hour, UI broadcasts and goal notifications. startTracking
 * begins tracking through ActivityUtils and builds the service from the start intent it queued.
 * deliver backdates the service's last sample time, then replays the PendingIntent that the
 * service registered with the Play services activity recognition API through the intent service,
 * so each result counts the given seconds. deliver therefore needs startTracking first. tearDown
 * destroys any service still held and closes the database.
 */
package com.welmetia.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.TestData;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {

    /**
     * Action of the broadcasts that updateUiBroadcasts counts.
     */
    private static final String UPDATE_UI = "com.welmetia.android.UPDATE_UI";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecognitionService> service;

    @After
    public void tearDown() {
        // A test that has already destroyed its service sets this field to null, so the service is
        // not destroyed twice.
        if (service != null) {
            service.destroy();
        }
        TestData.closeDatabase();
    }

    /** Starts tracking as the app does and runs the service Android would start. */
    private void startTracking() {
        ActivityUtils.startTracking(app);
        // Pops the start request from the shadow application, and the class check makes sure it is
        // the recognition service that is built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecognitionService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(RecognitionService.class, started).create()
                .startCommand(0, 1);
    }

    /**
     * Delivers a result through the PendingIntent the service asked Play services for, as if
     * seconds had passed: the service times samples with new Date(), so its
     * private lastSampleTime is moved back by reflection (test only).
     */
    private void deliver(int seconds, DetectedActivity... activities) throws Exception {
        Field last = RecognitionService.class.getDeclaredField("lastSampleTime");
        last.setAccessible(true);
        // Backdating makes the next sample span that many seconds; for example, 30 adds 30 s to
        // the recognised activity.
        last.set(service.get(), new Date(new Date().getTime() - seconds * 1000L));

        // The PendingIntent the service registered is read from the API object by reflection and
        // replayed to the intent service as Android would.
        Field requested = ActivityRecognition.ActivityRecognitionApi.getClass()
                .getDeclaredField("callbackIntent");
        requested.setAccessible(true);
        Intent update = new Intent(shadowOf((PendingIntent) requested.get(
                ActivityRecognition.ActivityRecognitionApi)).getSavedIntent());
        assertEquals(ActivityRecognitionIntentService.class.getName(),
                update.getComponent().getClassName());
        update.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(Arrays.asList(activities), 0, 0));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, update).create()
                .handleIntent();
        // Idling runs whatever the intent service posted to the main looper before the counts are
        // read.
        shadowOf(getMainLooper()).idle();
    }

    private int updateUiBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            count += UPDATE_UI.equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTrackingWasRunning() {
        // Only state 2 makes the boot broadcast start the service; states 0 and 1 start nothing.
        for (int state = 0; state <= 2; state++) {
            ActivityUtils.setTrackingState(app, state);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(getMainLooper()).idle();
            // getNextStartedService removes what it returns, so each loop pass sees only its own
            // boot's start.
            Intent started = shadowOf(app).getNextStartedService();
            if (state == 2) {
                assertEquals(RecognitionService.class.getName(),
                        started.getComponent().getClassName());
            } else {
                assertNull(started);
            }
        }
    }

    @Test
    public void resultsBecomeSecondsInTheCurrentHour() throws Exception {
        // Here the app is marked as running. Compare passingTheGoal…, where the app is away and no
        // UI update is broadcast.
        ActivityUtils.setAppRunning(app, true);
        startTracking();
        HourMeasurementRepo repo = new HourMeasurementRepo(app);

        deliver(30, new DetectedActivity(DetectedActivity.WALKING, 80),
                new DetectedActivity(DetectedActivity.STILL, 20));
        HourMeasurement current = repo.getCurrent();
        // The 30 s at 80% walking are recorded as walking, and the 20% still is ignored.
        assertEquals(30, current.getWalking());
        assertEquals(1, updateUiBroadcasts());
        // The first sample checks the goals: its progress is a new personal best
        assertEquals(30f, UserProfile.getPersonalBest(app, UserProfile.GoalType.TIME), 0f);
        assertNotNull(UserProfile.getPersonalBestDate(app, UserProfile.GoalType.TIME));

        // On foot: the second most probable activity is recorded
        deliver(20, new DetectedActivity(DetectedActivity.ON_FOOT, 90),
                new DetectedActivity(DetectedActivity.RUNNING, 60));
        // Under 50 confidence is dropped, for on foot the second's confidence counts
        deliver(20, new DetectedActivity(DetectedActivity.WALKING, 40));
        deliver(20, new DetectedActivity(DetectedActivity.ON_FOOT, 90),
                new DetectedActivity(DetectedActivity.WALKING, 45));
        // Still without steps while the app runs: stored, but no UI update
        deliver(10, new DetectedActivity(DetectedActivity.STILL, 100));

        List<?> today = repo.getToday();
        assertEquals(1, today.size());
        current = (HourMeasurement) today.get(0);
        // Walking stays at 30 because the samples at 40 and 45 confidence were dropped. Running
        // got 20 from the on-foot sample whose second activity had 60.
        assertEquals(30, current.getWalking());
        assertEquals(20, current.getRunning());
        assertEquals(0, current.getOnFoot());
        assertEquals(10, current.getStill());
        // Only one broadcast was added after the first, even though four more samples arrived.
        assertEquals(2, updateUiBroadcasts());

        ActivityUtils.stopTracking(app);
        assertEquals(RecognitionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopTracking stops the service and stores SERVICE_STOPPED.
        assertEquals(ActivityUtils.SERVICE_STOPPED, ActivityUtils.getTrackingState(app));
        // The stopped service no longer has updates delivered
        service.destroy();
        service = null;
        // After destroy, the API object no longer holds a callback intent.
        assertNull(TestData.field(ActivityRecognition.ActivityRecognitionApi, "callbackIntent"));
    }

    @Test
    public void passingTheGoalWhileTheAppIsAwayPostsTheGoalNotification() throws Exception {
        ActivityUtils.setAppRunning(app, false);
        // A stored best of 10000 s keeps the new total from counting as a personal best, so only
        // the goal notification is posted.
        UserProfile.setPersonalBest(app, 10000, UserProfile.GoalType.TIME, new Date());
        // 3590 s in the current hour plus the 30 s delivered below crosses the 3600 s time goal.
        TestData.store(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                DetectedActivity.WALKING, 3590, 0);
        startTracking();

        deliver(30, new DetectedActivity(DetectedActivity.WALKING, 80));

        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Goal achieved!", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Congratulations, you've met your daily time goal",
                posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ActivityUtils.isGoalNotificationSeen(app));
        assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("el=DailyGoal"));
        assertEquals(10000f, UserProfile.getPersonalBest(app, UserProfile.GoalType.TIME), 0f);
        // With the app away, no UI broadcast is sent.
        assertEquals(0, updateUiBroadcasts());
        assertFalse(ActivityUtils.isPersonalBestNotificationSeen(app));
    }
}
