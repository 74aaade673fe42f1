/*
 * Walks the first-run setup activity through its two pages and checks what its buttons store in
 * the user profile. open builds and resumes the activity, then drains the main looper. click
 * presses views by id one at a time and idles 600 ms after each, so the sliders reach their
 * targets before the next press. assertLabels compares the height, weight and year labels in a
 * fixed order. The tests cover Next then Save, a swipe back and a recreate between choices, and
 * Skip storing defaults.
 */
package com.welmetia.android.ftue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welmetia.android.R;
import com.welmetia.android.stats.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtueActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private FtueActivity open() {
        FtueActivity ftue = Robolectric.buildActivity(FtueActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return ftue;
    }

    private static void click(FtueActivity ftue, int... ids) {
        for (int id : ids) {
            ftue.findViewById(id).performClick();
            // the sliders animate to their targets in 500 ms
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private static void assertLabels(FtueActivity ftue, String... labels) {
        // The expected labels must be passed in this order: metric height, imperial height, metric
        // weight, imperial weight, year.
        int[] ids = {R.id.txtHeightMetric, R.id.txtHeightImperial, R.id.txtWeightMetric,
                R.id.txtWeightImperial, R.id.txtYob};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(labels[i], ((TextView) ftue.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void nextThenSaveStoresTheChosenBody() {
        FtueActivity ftue = open();
        ViewPager pager = ftue.findViewById(R.id.pager);
        Button next = ftue.findViewById(R.id.btn_next);
        // There are two pages and two indicator dots, and the button reads Next until the last
        // page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) ftue.findViewById(R.id.indicator)).getChildCount());
        assertEquals("Next", next.getText().toString());

        click(ftue, R.id.btn_next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Save", next.getText().toString());
        // Before any choice the page shows the male defaults: 177 cm, 84 kg, born 1980.
        assertLabels(ftue, "177cm", "5ft 10in", "84kg", "185lb", "1980");

        click(ftue, R.id.btnFemale);
        // Choosing female changes the height and weight defaults but keeps the year.
        assertLabels(ftue, "164cm", "5ft 5in", "69kg", "152lb", "1980");
        click(ftue, R.id.btnHeightPrevious, R.id.btnWeightPrevious, R.id.btnYearPrevious);
        // One step back on each slider: 164→163 cm, 69→68 kg and 1980→1979, with the imperial
        // labels following.
        assertLabels(ftue, "163cm", "5ft 4in", "68kg", "150lb", "1979");
        click(ftue, R.id.btnHeightNext, R.id.btnWeightNext, R.id.btnYearNext,
                R.id.btnHeightNext, R.id.btnWeightNext, R.id.btnYearNext);
        // Two steps forward on each: 163→165 cm, 68→70 kg and 1979→1981.
        assertLabels(ftue, "165cm", "5ft 5in", "70kg", "154lb", "1981");

        // On the last page the same button saves and finishes the activity.
        click(ftue, R.id.btn_next);
        assertTrue(ftue.isFinishing());
        assertFalse(UserProfile.isMale(app));
        assertEquals(165f, UserProfile.getHeight(app), 0f);
        assertEquals(70f, UserProfile.getWeight(app), 0f);
        assertEquals(1981, UserProfile.getBirthYear(app));
        // Saving also logs a Tracker event carrying ea=Save.
        assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("ea=Save"));
    }

    @Test
    public void choicesSurviveASwipeBackAndSaveWorksAfterARotation() {
        ActivityController<FtueActivity> controller = Robolectric.buildActivity(FtueActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        FtueActivity ftue = controller.get();
        ViewPager pager = ftue.findViewById(R.id.pager);
        click(ftue, R.id.btn_next, R.id.btnFemale);
        // Swiping back to page 0 and pressing Next again must keep the female choice and its
        // values.
        pager.setCurrentItem(0);
        click(ftue, R.id.btn_next);
        assertLabels(ftue, "164cm", "5ft 5in", "69kg", "152lb", "1980");

        // recreate replaces the activity as a rotation would. The new instance has to save the
        // height its label shows, which is checked by comparing that label with the stored height.
        ftue = controller.recreate().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        click(ftue, R.id.btnHeightNext, R.id.btn_next);
        assertTrue(ftue.isFinishing());
        String height = ((TextView) ftue.findViewById(R.id.txtHeightMetric)).getText().toString();
        assertEquals(height, Math.round(UserProfile.getHeight(app)) + "cm");
    }

    @Test
    public void skipStoresBodyDefaults() {
        FtueActivity ftue = open();
        click(ftue, R.id.btn_skip);
        assertTrue(ftue.isFinishing());
        // Skip stores 170 cm and 65 kg without visiting the body page.
        assertEquals(170f, UserProfile.getHeight(app), 0f);
        assertEquals(65f, UserProfile.getWeight(app), 0f);
    }
}
