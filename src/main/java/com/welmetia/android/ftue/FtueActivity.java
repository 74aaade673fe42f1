/*
 * Runs the two-page first-time setup: a pager shows a welcome page and then a body-profile page,
 * with a dot indicator tracking the position. The Next button advances from the first page. On the
 * second page it logs a Save event, has the profile fragment write its values, and closes the
 * screen, and its label switches to Save whenever that page is selected. Skip logs an event,
 * resets the body defaults through UserProfile, and closes without saving. Both fragments are
 * created once in onCreate and handed out by the adapter, which swaps in the restored profile
 * fragment after recreation.
 */
package com.welmetia.android.ftue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.stats.UserProfile;

import me.relex.circleindicator.CircleIndicator;

/**
 * First time user experience.
 */
public class FtueActivity extends AppCompatActivity {

    /**
     * Held so the anonymous click listeners below can reach the activity, since this inside them
     * refers to the listener.
     */
    private Context context = this;
    private ViewPager pager;
    private WelcomeFragment welcomeFragment;
    private UserFragment userFragment;
    private Button nextButton;
    private Tracker tracker;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftue_activity);

        tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerId.APP_TRACKER);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // With only two pages, a limit of 2 keeps both fragments alive, so values entered on the
        // profile page remain while the user swipes back to the welcome page.
        pager.setOffscreenPageLimit(2);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        welcomeFragment = new WelcomeFragment();
        userFragment = new UserFragment();

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The adapter reports only positions 0 and 1, so the default branch is a fallback
                // that closes the screen without saving.
                int curPosition = pager.getCurrentItem();
                switch (curPosition) {
                    case 0:
                        pager.setCurrentItem(curPosition + 1, true);
                        break;
                    case 1:
                        // Save body profile.
                        tracker.send(new HitBuilders.EventBuilder(getClass().getSimpleName(), "Save")
                                .build());
                        // Relies on userFragment pointing at the instance currently shown, which
                        // instantiateItem keeps up to date; finish follows so the screen closes
                        // only after the preferences are written.
                        userFragment.saveProfile();
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                updateNextButtonText();
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {}

            @Override public void onPageScrollStateChanged(int state) {}
        });

        Button skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder(getClass().getSimpleName(), "Skip")
                        .build());
                // Skipping writes nothing from the sliders; UserProfile restores its default body
                // values instead.
                UserProfile.resetBodyDefaults(context);
                finish();
            }
        });
    }

    /**
     * Reads the pager's position when a page is selected, so the label reads Save on position 1
     * and Next elsewhere.
     */
    private void updateNextButtonText() {
        int curPosition = pager.getCurrentItem();
        if (curPosition == 1) {
            nextButton.setText(getString(R.string.save));
        } else {
            nextButton.setText(getString(R.string.next));
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in onCreate rather than new ones, so the activity's
            // fields and the pages are the same objects until a restore replaces them.
            switch (position) {
                case 0: return welcomeFragment;
                case 1: return userFragment;
                default: return welcomeFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rotation the pager hands back the restored fragment instead of calling
            // getItem, so Save must use the instance that is on the screen.
            Object fragment = super.instantiateItem(container, position);
            if (position == 1) {
                userFragment = (UserFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
