/*
 * Checks two things against rows that TestData stores at chosen days and hours. First, how
 * HourMeasurement accumulates seconds per activity type and steps per bucket. Second, how
 * HourMeasurementRepo's day queries select rows, with the results summed through
 * ActivityUtils.sumMeasurements into MeasurementTotals. The @After hook clears the shared OrmLite
 * helper, so each test starts with an empty database.
 */
package com.welmetia.android.database;

import com.google.android.gms.location.DetectedActivity;
import com.welmetia.android.TestData;
import com.welmetia.android.stats.ActivityUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HourMeasurementTest {

    @After
    public void closeDatabase() {
        TestData.closeDatabase();
    }

    @Test
    public void updateAddsSecondsPerTypeAndStepsPerBucket() {
        // The constructor counts as the first update: 30 s of walking with 40 steps.
        HourMeasurement m = new HourMeasurement(DetectedActivity.WALKING, 30, 40);
        m.update(DetectedActivity.RUNNING, 10, 20);
        m.update(DetectedActivity.ON_BICYCLE, 6, 0);
        m.update(DetectedActivity.UNKNOWN, 4, 2);
        m.update(DetectedActivity.TILTING, 5, 7);
        m.update(DetectedActivity.STILL, 100, 3);
        m.update(DetectedActivity.IN_VEHICLE, 50, 0);
        m.update(DetectedActivity.ON_FOOT, 8, 1);
        // An activity type outside the known constants is counted under other.
        m.update(99, 9, 0);
        m.update(DetectedActivity.WALKING, 15, 5);

        int[] seconds = {m.getWalking(), m.getRunning(), m.getOnBicycle(), m.getUnknown(),
                m.getTilting(), m.getStill(), m.getInVehicle(), m.getOnFoot(), m.getOther()};
        // Walking sums its two updates, 30 + 15 = 45; every other type had one update.
        assertEquals("[45, 10, 6, 4, 5, 100, 50, 8, 9]", Arrays.toString(seconds));
        // Still, in vehicle, on foot and other are not active
        assertEquals(45 + 10 + 6 + 4 + 5, m.getActiveSeconds());

        // Walking steps are 40 + 5 and running steps 20. NEAT collects unknown and tilting steps,
        // 2 + 7. Steps from still and on foot, 3 and 1, land in no bucket, so the total is 45 + 20
        // + 9 = 74.
        assertEquals(45, m.getWalkingSteps());
        assertEquals(20, m.getRunningSteps());
        assertEquals(2 + 7, m.getNeatSteps());
        assertEquals(2, m.getUnknownSteps());
        assertEquals(45 + 20 + 9, m.getTotalSteps());
    }

    @Test
    public void dayQueriesAndTotals() {
        // Storing at the current hour makes this row the one getCurrent returns.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        HourMeasurement now = TestData.store(0, hour, DetectedActivity.RUNNING, 30, 50);
        TestData.store(0, 0, DetectedActivity.WALKING, 60, 100);
        TestData.store(1, 23, DetectedActivity.WALKING, 1, 0);
        TestData.store(1, 0, DetectedActivity.WALKING, 2, 0);
        TestData.store(2, 23, DetectedActivity.WALKING, 4, 0);
        HourMeasurementRepo repo = new HourMeasurementRepo(RuntimeEnvironment.getApplication());

        assertEquals(now.getTimestamp(), repo.getCurrent().getTimestamp());

        // Today holds the 00:00 row and the current-hour row: 60 s walking, 30 s running, and 100
        // + 50 steps.
        MeasurementTotals today = ActivityUtils.sumMeasurements(repo.getToday());
        assertEquals(60, today.walking);
        assertEquals(30, today.running);
        assertEquals(100, today.walkingSteps);
        assertEquals(50, today.runningSteps);
        assertEquals(150, today.totalSteps);

        // Yesterday's 00:00 and 23:00 rows give 2 + 1 seconds; the row two days back is outside
        // the range.
        assertEquals(1 + 2, ActivityUtils.sumMeasurements(repo.getYesterday()).walking);
        // Yesterday by its day of the month, without today's 00:00 row
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(2, repo.getDateOfMonth(dayOfMonth - 1).size());
        // Strictly before midnight a day back: yesterday's 00:00 stays
        List<?> older = repo.getOlderThan(1);
        // Only the 23:00 row two days back qualifies. Yesterday's 00:00 row sits exactly on the
        // boundary and stays out.
        assertEquals(1, older.size());
        assertEquals(4, ((HourMeasurement) older.get(0)).getWalking());
    }
}
