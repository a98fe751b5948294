/*
 * Plays the platform fade-in once on the given view. Each call loads a fresh Animation and starts
 * it, replacing any animation already running on that view.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Short refresh animation played on a screen's root view when its refresh button is pressed.
 */
public class ViewAnimator {

    public static void animate(View view, Context context) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        view.startAnimation(fadeIn);
    }
}
