/*
 * Drives a Robolectric run of the app from its launcher intent and saves each screen for a person
 * to inspect: a PNG under target/screens, with the screen's visible texts printed. start opens the
 * launcher activity through open and pages through every tab of its ViewPager. It then follows any
 * activity started on launch, and the one the Settings menu item starts. show renders the window's
 * decor view into a bitmap and calls collectTexts, which walks the view tree depth first. The main
 * looper is idled after each step so that layout and posted work finish before anything is drawn.
 */
package com.welmetia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The host's part of starting the app, with Robolectric as the host: it starts the launcher
 * activity through the launcher intent, as Android does, follows the activity that it starts, and
 * leaves each screen where a person can look at it: a PNG in target/screens and its visible texts
 * printed. Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity the package declares as its launcher, as the home screen would;
        // open then loads that class by name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = open(launch);

        ViewPager tabs = main.findViewById(R.id.viewpager);
        String[] titles = context.getResources().getStringArray(R.array.tab_array);
        for (int i = 0; i < titles.length; i++) {
            tabs.setCurrentItem(i);
            // Idling lets the pager lay out the newly selected page before show draws it.
            shadowOf(getMainLooper()).idle();
            show(main, titles[i]);
        }

        // Whatever the main activity started on launch, if anything, is opened and captured under
        // its short class name.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            show(open(next), next.getComponent().getShortClassName());
        }
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Unlike the launch check above, this result is used without a null check, so the settings
        // item must start an activity.
        next = shadowOf(main).getNextStartedActivity();
        show(open(next), next.getComponent().getShortClassName());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup carries the activity through create, start and resume to visible, so its window
        // has a laid-out decor view.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws at the decor view's laid-out size, which comes from the 360x640 dp xhdpi
        // qualifiers. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Non-word characters are stripped, so a short class name such as .ftue.FtueActivity is
        // saved as ftueFtueActivity.png.
        File file = new File("target/screens", name.replaceAll("\\W", "") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + file + ")" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view and its whole subtree are skipped, so only text a person would see is
        // listed.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; buttons and other TextView subclasses are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
