/*
 * Shows the welcome page and fades in its four images one after another. Each image starts fully
 * transparent when the view is created. startAnimations then runs an alpha animation from 0 to 255
 * over 750 ms for each image, offset by 250 ms start delays, so the fades overlap and finish in
 * sequence.
 */
package com.welmetia.android.ftue;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welmetia.android.R;

/**
 * Welcome the new user.
 */
public class WelcomeFragment extends Fragment {

    /**
     * Kept as fields so the animator listeners can update them after onCreateView returns.
     */
    private ImageView neatImage;
    private ImageView walkingImage;
    private ImageView runningImage;
    private ImageView cyclingImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        neatImage = (ImageView) rootView.findViewById(R.id.neat);
        // Alpha 0 hides each image before the first frame, so nothing shows at full opacity before
        // its delayed fade starts.
        neatImage.setImageAlpha(0);
        walkingImage = (ImageView) rootView.findViewById(R.id.walking);
        walkingImage.setImageAlpha(0);
        runningImage = (ImageView) rootView.findViewById(R.id.running);
        runningImage.setImageAlpha(0);
        cyclingImage = (ImageView) rootView.findViewById(R.id.cycling);
        cyclingImage.setImageAlpha(0);
        // Runs on every view creation, so the fade repeats whenever the pager rebuilds this page's
        // view.
        startAnimations();

        return rootView;
    }

    private void startAnimations() {
        // 0 to 255 is the full range accepted by setImageAlpha, from invisible to opaque.
        final ValueAnimator neatAnimator = ValueAnimator.ofInt(0, 255);
        neatAnimator.setDuration(750);
        neatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                neatImage.setImageAlpha(value);
            }
        });

        final ValueAnimator walkingAnimator = ValueAnimator.ofInt(0, 255);
        walkingAnimator.setDuration(750);
        walkingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                walkingImage.setImageAlpha(value);
            }
        });

        final ValueAnimator runningAnimator = ValueAnimator.ofInt(0, 255);
        runningAnimator.setDuration(750);
        runningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                runningImage.setImageAlpha(value);
            }
        });

        final ValueAnimator cyclingAnimator = ValueAnimator.ofInt(0, 255);
        cyclingAnimator.setDuration(750);
        cyclingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                cyclingImage.setImageAlpha(value);
            }
        });

        // The delays stagger the fades: neat runs from 250 to 1000 ms, walking 500 to 1250,
        // running 750 to 1500, and cycling 1000 to 1750, each starting when the previous one is a
        // third done.
        neatAnimator.setStartDelay(250);
        walkingAnimator.setStartDelay(500);
        runningAnimator.setStartDelay(750);
        cyclingAnimator.setStartDelay(1000);

        // All four start at once and the start delays alone set the order, so changing one delay
        // reorders the sequence.
        neatAnimator.start();
        walkingAnimator.start();
        runningAnimator.start();
        cyclingAnimator.start();
    }
}
