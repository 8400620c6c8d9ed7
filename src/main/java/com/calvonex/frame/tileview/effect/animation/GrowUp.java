/*
 * Builds a new 400 ms scale animation on each call, for the caller to start on a view.
 */
package com.calvonex.frame.tileview.effect.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Function: 从底部中点长出的加载动画
 */
public class GrowUp {

    public Animation createAnimation(Context context) {
        // The pivot at (0.5, 1) of the view's own size holds the bottom-centre point still while
        // both axes grow from 0 to full.
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(400);
        return animation;
    }
}
