package com.welmetia.android;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.welmetia.android.database.HourMeasurement;
import com.welmetia.android.database.HourMeasurementRepo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data: hourly measurements stored as the service stores them, at a chosen day and hour.
 */
public final class TestData {

    private TestData() {
    }

    /** Stores a measurement of the given activity type, seconds and steps, daysAgo days back at hour. */
    public static HourMeasurement store(int daysAgo, int hour, int type, int seconds, int steps) {
        HourMeasurement measurement = new HourMeasurement(type, seconds, steps);
        Calendar when = Calendar.getInstance();
        when.setTime(HourMeasurement.getCurrentHourStart());
        when.add(Calendar.DAY_OF_MONTH, -daysAgo);
        when.set(Calendar.HOUR_OF_DAY, hour);
        try {
            Field timestamp = HourMeasurement.class.getDeclaredField("timestamp");
            timestamp.setAccessible(true);
            timestamp.set(measurement, when.getTime());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        new HourMeasurementRepo(RuntimeEnvironment.getApplication()).create(measurement);
        return measurement;
    }

    /** The shared OrmLite helper outlives a test's application: drop it so the next test opens its own. */
    public static void closeDatabase() {
        OpenHelperManager.setHelper(null);
    }

    /** Starts MainActivity as the launcher does, selects tab position and returns its page of the given type. */
    public static <T extends Fragment> T openTab(int position, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Reads the private field name of owner. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
