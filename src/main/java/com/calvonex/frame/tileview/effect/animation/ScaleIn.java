/*
 * Builds a new 400 ms scale animation that pivots on the view's centre, once per call, for the
 * caller to start.
 */
package com.calvonex.frame.tileview.effect.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Function: 从中心放大出现的加载动画
 */
public class ScaleIn {

    public Animation createAnimation(Context context) {
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Overshoot carries the scale briefly past 1 before it settles back at full size.
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(400);
        return animation;
    }
}
