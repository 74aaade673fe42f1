package com.welmetia.android.ftue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;
import android.support.v4.view.ViewPager;
import android.support.v7.app.c;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.b.d;
import com.google.android.gms.b.f;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.util.UserProfile;

import me.relex.circleindicator.CircleIndicator;

/**
 * First time user experience.
 */
public class FtueActivity extends c {

    private Context context = this;
    private ViewPager pager;
    private WelcomeFragment welcomeFragment;
    private UserFragment userFragment;
    private Button nextButton;
    private f tracker;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftue_activity);

        tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerId.APP_TRACKER);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter hands out welcomeFragment and userFragment when a page is requested. Both
        // fields must be assigned before the pager asks for its first page.
        pager.setAdapter(new PagerAdapter(e()));
        // There are only two pages, so a limit of 2 keeps both fragments alive. The slider choices
        // survive a swipe back to the welcome page.
        pager.setOffscreenPageLimit(2);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        welcomeFragment = new WelcomeFragment();
        userFragment = new UserFragment();

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int curPosition = pager.getCurrentItem();
                // Position 1 is the last page. This switch must stay in step with
                // updateNextButtonText and the adapter's count of 2.
                switch (curPosition) {
                    case 0:
                        pager.a(curPosition + 1, true);
                        break;
                    case 1:
                        // Save body profile.
                        tracker.a(new d.b(getClass().getSimpleName(), "Save")
                                .a());
                        // The profile is stored before finish(). Skip takes the other route and
                        // never stores the slider values.
                        userFragment.saveProfile();
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        });

        pager.a(new ViewPager.f() {
            @Override public void b(int state) {
                updateNextButtonText();
            }

            @Override
            public void a(int position, float offset, int offsetPixels) {}

            @Override public void a(int position) {}
        });

        Button skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tracker.a(new d.b(getClass().getSimpleName(), "Skip")
                        .a());
                // Skip calls UserProfile.resetBodyDefaults instead of saveProfile, so nothing
                // chosen on the sliders is kept.
                UserProfile.resetBodyDefaults(context);
                finish();
            }
        });
    }

    /**
     * Page 1 shows Save because the next button stores the profile there. Every other position
     * shows Next.
     */
    private void updateNextButtonText() {
        int curPosition = pager.getCurrentItem();
        if (curPosition == 1) {
            nextButton.setText(getString(R.string.save));
        } else {
            nextButton.setText(getString(R.string.next));
        }
    }

    private class PagerAdapter extends u {

        public PagerAdapter(q fm) {
            super(fm);
        }

        @Override
        public l a(int position) {
            // Position 0 is the welcome page and 1 the profile page. Any other position falls back
            // to the welcome page.
            switch (position) {
                case 0: return welcomeFragment;
                case 1: return userFragment;
                default: return welcomeFragment;
            }
        }

        @Override
        public int b() {
            // Two pages, so only positions 0 and 1 are ever valid.
            return 2;
        }
    }
}
