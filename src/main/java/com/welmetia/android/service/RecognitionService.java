/*
 * Runs in the background and turns activity-recognition broadcasts and step-detector events into
 * hourly measurements and daily goal notifications. onCreate wires up a local receiver for
 * ACTIVITY_RECOGNITION_DATA, an ActivityUpdateRequester that makes
 * ActivityRecognitionIntentService send those broadcasts, a step-detector listener that fills
 * stepCount when a sensor exists, and, on KitKat, a self-restart alarm. Each broadcast charges the
 * time since the previous one, together with the steps counted meanwhile, to the reported activity
 * in the current HourMeasurement, then resets stepCount and calls checkGoals. checkGoals, limited
 * to once per 15 minutes, totals today's measurements against the goal and the personal best and
 * may post a notification.
 */
package com.welmetia.android.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.MainActivity;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.stats.ActivityUtils;
import com.welmetia.android.stats.UserProfile;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecognitionService extends Service implements SensorEventListener {

    public static String KEY_SERVICE_RUNNING = "key_service_running";
    /**
     * The longest gap between two broadcasts that is still recorded, in seconds: 600. A longer gap
     * is dropped instead of being credited wholly to the next activity.
     */
    private static int SAMPLE_GAP_LIMIT = 10 * 60;
    private ActivityUpdateRequester updateRequester;
    private BroadcastReceiver activityReceiver;
    private HourMeasurementRepo measurementRepo;
    /**
     * Time of the previous recognition broadcast; each broadcast's duration is measured from it.
     */
    private Date lastSampleTime;
    /**
     * Null until the first goal check. It limits checkGoals to one run per 15 minutes.
     */
    private Date lastGoalCheck = null;
    private Tracker tracker;
    /**
     * Steps seen by the step detector since the last recorded sample. onSensorChanged adds to it,
     * and the receiver reads it and resets it.
     */
    private int stepCount = 0;

    /**
     * Posts a notification that opens MainActivity with its parent back stack. The flag only
     * chooses the large icon.
     */
    private void showNotification(String title, String text, boolean isPersonalBest) {
        Bitmap icon;
        if (isPersonalBest)
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_personal_best_24dp);
        else
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_trophy_24dp);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_really_active_inverted_white)
                .setLargeIcon(icon).setContentTitle(title).setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.Primary))
                .setSound(sound).setDefaults(Notification.DEFAULT_ALL).setContentText(text);

        Intent intent = new Intent(this, MainActivity.class);

        // Adds the intent such that the activity navigates back properly.
        // Links the activity to its parent activity specified in the manifest.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Because the id is fixed at 1, a later notification replaces an earlier one that is still
        // showing.
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Scans the device's running services and matches them by class name. Alarm restarts use it to
     * tell whether this service is already alive.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null counts as a new day. The year and the day of the year are compared.
     */
    private boolean isNewDay(Date lastDate) {
        boolean result = true;
        if (lastDate != null) {
            Calendar now = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTime(lastDate);
            // Example: 5 March in two different years has the same DAY_OF_YEAR but a different
            // YEAR, so it still counts as a new day.
            if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR))
                result = false;
        }
        return result;
    }

    private void checkGoals() {
        Context context = getApplicationContext();
        // The timestamp is set before the work, so the 15-minute window starts even when no
        // notification results. The receiver calls this on every recorded sample.
        if (lastGoalCheck == null || ActivityUtils.getElapsed(lastGoalCheck, ActivityUtils.DurationUnit.MINUTE) >= 15) {
            lastGoalCheck = new Date();
            boolean goalNotificationEnabled = ActivityUtils.isGoalNotificationEnabled(context);
            boolean personalBestNotificationEnabled = ActivityUtils.isPersonalBestNotificationEnabled(context);
            // When the app is in the foreground, a met goal is only marked seen and no
            // notification is shown.
            boolean isAppRunning = ActivityUtils.isAppRunning(getApplicationContext());

            UserProfile.GoalType goalType = UserProfile.getGoalType(context);
            int goal = UserProfile.getGoal(context, goalType);
            // The BMR matters only for the CALORIES goal, where it is passed into each hour's
            // calorie total.
            double bmr = ActivityUtils.getBasalMetabolicRate(context);
            int progress = 0;


            // Progress is summed only when the goal or personal-best notification is on. Otherwise it stays 0,
            // and neither a notification nor a new personal best can follow.
            if (goalNotificationEnabled || personalBestNotificationEnabled) {
                // Today's rows are summed in the unit of the goal: steps, active seconds or
                // calories.
                List<HourMeasurement> measurements = measurementRepo.getToday();
                for (HourMeasurement measurement : measurements) {
                    switch (goalType) {
                        case STEPS:
                            progress += measurement.getTotalSteps();
                            break;
                        case TIME:
                            progress += measurement.getActiveSeconds();
                            break;
                        case CALORIES:
                            progress += ActivityUtils.getTotalCalories(measurement, bmr);
                            break;
                        default:
                            Log.d("RecognitionService", "ERROR: unknown goal type");
                            break;
                    }
                }
            }

            // The test is strictly greater, so reaching the goal exactly does not count. The seen
            // flag limits this to once per day; the receiver clears the flag when the first row of
            // a new day is created.
            if (progress > goal && goalNotificationEnabled && !ActivityUtils.isGoalNotificationSeen(context)) {
                if (isAppRunning)
                    ActivityUtils.setGoalNotificationSeen(context, true);
                else {
                    showNotification("Goal achieved!", String.format("Congratulations, you've met your daily %s goal",
                            ActivityUtils.getUnitName(goalType)), false);
                    ActivityUtils.setGoalNotificationSeen(context, true);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Service").setAction("Notification").setLabel("DailyGoal").build());
                }
            }

            // The personal best is stored whenever it is exceeded. Notifying also needs a day
            // since first run, the personal-best notification, an unseen flag and the app not running.
            if (progress > UserProfile.getPersonalBest(context, goalType)) {
                // The record is stored even while the app runs or the notification is off, so it
                // stays current either way.
                UserProfile.setPersonalBest(context, progress, goalType, new Date());

                Date startDate = new Date(ActivityUtils.getFirstRunTime(context));
                if (ActivityUtils.getElapsed(startDate, ActivityUtils.DurationUnit.DAY) >= 1)
                    if (personalBestNotificationEnabled && !ActivityUtils.isPersonalBestNotificationSeen(context) && !isAppRunning) {
                        showNotification("Goal achieved!", "Great job on your new personal best", true);
                        ActivityUtils.setPersonalBestNotificationSeen(context, true);

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Service").setAction("Notification").setLabel("PersonalBest").build());
                    }
            }
        }
    }

    private void scheduleRestartAlarm() {
        // Runs only on API 19; other versions get no restart alarm.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent(this, RecognitionService.class);
            intent.putExtra("ALARM_RESTART_SERVICE_DIED", true);

            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Twenty minutes in milliseconds.
            final int TWENTY_MIN = 1000 * 60 * 20;

            // Keeps pushing the restart alarm ahead every two minutes while the service is alive
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                            intent, 0);
                    // With the same intent and request code each time, set replaces the pending
                    // alarm instead of adding another. ELAPSED_REALTIME does not wake the device,
                    // so an overdue alarm fires at the next wake.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TWENTY_MIN, pendingIntent);
                    sendEmptyMessageDelayed(0, 2 * 60 * 1000);
                }
            };
            // A delay of 0 arms the first alarm on the next pass of the message loop.
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        measurementRepo = new HourMeasurementRepo(this);
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker(MyApplication.TrackerId.APP_TRACKER);

        // Starting the baseline here makes the first sample cover the time since the service was
        // created.
        lastSampleTime = new Date();

        activityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type, confidence;
                String activity;

                Date now = new Date();
                // toSeconds already truncates, e.g. 30 500 ms becomes 30, so Math.round only
                // narrows the value to int.
                int duration = Math.round(TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lastSampleTime.getTime()));
                // Updated before the range check, so a dropped gap still moves the baseline and
                // the next sample is measured from now.
                lastSampleTime = now;

                // Negative durations and gaps of 600 s or more are skipped entirely. stepCount is
                // then left as it is and carries into the next sample.
                if (duration >= 0 && duration < SAMPLE_GAP_LIMIT) {
                    activity = intent.getStringExtra("Activity");
                    type = intent.getIntExtra("Type", -1);
                    confidence = intent.getIntExtra("Confidence", 0);

                    // Steps counted while in a vehicle are dropped, so this sample records no
                    // steps.
                    if (type == DetectedActivity.IN_VEHICLE)
                        stepCount = 0;

                    // Unknown or tilting with frequent enough steps counts as walking
                    if (stepCount > 0 &&
                            (type == DetectedActivity.UNKNOWN || type == DetectedActivity.TILTING)) {
                        // Seconds per step: 40 s over 20 steps gives 2 and counts as walking,
                        // while 59 s gives 2.95 and does not.
                        if ((float) duration / stepCount <= 2f) {
                            type = DetectedActivity.WALKING;
                        }
                    }

                    // When no current row is found, a new one is created. Only then are the seen
                    // flags checked for a daily reset, so that check runs once per new row instead
                    // of on every sample.
                    HourMeasurement current = measurementRepo.getCurrent();
                    if (current != null) {
                        current.update(type, duration, stepCount);
                        measurementRepo.update(current);
                    } else {
                        HourMeasurement newMeasurement = new HourMeasurement(type, duration, stepCount);
                        measurementRepo.create(newMeasurement);

                        Date lastCheck = ActivityUtils.getNotificationResetCheck(context);
                        if (isNewDay(lastCheck)) {
                            ActivityUtils.setGoalNotificationSeen(context, false);
                            ActivityUtils.setPersonalBestNotificationSeen(context, false);
                            ActivityUtils.setNotificationResetCheck(context, now);
                        }
                    }

                    // A refresh is sent only while the app runs and the sample has steps or an
                    // activity other than IN_VEHICLE or STILL. Example: STILL with 0 steps sends
                    // nothing, while STILL with 3 steps does.
                    if (ActivityUtils.isAppRunning(getApplicationContext())
                            && (stepCount > 0 || (type != DetectedActivity.IN_VEHICLE && type != DetectedActivity.STILL))) {
                        Intent updateIntent = new Intent("com.welmetia.android.UPDATE_UI");
                        sendBroadcast(updateIntent);
                    }

                    // Reset only after the sample is stored, so each step is credited to one
                    // sample only.
                    stepCount = 0;
                    // Runs after the write, so a goal check that is due sees this sample's data.
                    checkGoals();
                }
            }
        };

        IntentFilter activityIntentFilter = new IntentFilter();
        activityIntentFilter.addAction("com.welmetia.android.ACTIVITY_RECOGNITION_DATA");
        // Registering locally matches the LocalBroadcastManager send in
        // ActivityRecognitionIntentService; a global registerReceiver would not receive it.
        LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, activityIntentFilter);

        updateRequester = new ActivityUpdateRequester(this);
        // Updates begin only after the requester's onConnected callback, not when this call
        // returns.
        updateRequester.connect();

        if (ActivityUtils.hasStepSensor(this)) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            // The last argument is the maximum report latency in microseconds: 300 000 000, which
            // is 300 s. It lets the sensor batch events for up to five minutes.
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 300 * 1000 * 1000);
        }

        scheduleRestartAlarm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: the receiver is removed, then activity updates, then the
        // sensor listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        updateRequester.disconnect();

        // unregisterListener runs even when no step sensor was registered, and any exception it
        // throws is caught and ignored.
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        /*
        The step detector triggers each time a step is detected, and
        generates an event with a value of 1.0.
         */
        if (sensorEvent.values.length > 0) {
            int stepsInBatch = (int) sensorEvent.values[0];
            // The cast truncates, so 1.0 becomes 1 and is counted. Any other value, such as 0 or
            // 2, adds nothing.
            if (stepsInBatch == 1) {
                stepCount += stepsInBatch;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only restarts from the KitKat alarm carry this extra. A plain start, or a sticky restart
        // with a null intent, skips the check.
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            Log.d("RecognitionService", "onStartCommand after ALARM_RESTART_SERVICE_DIED");
            // If the service is still alive, the alarm is re-armed. Both paths return
            // START_STICKY, so the system recreates the service after it is killed.
            if (isServiceRunning(getClass())) {
                Log.d("RecognitionService", "Service already running - return immediately...");
                scheduleRestartAlarm();
                return START_STICKY;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
