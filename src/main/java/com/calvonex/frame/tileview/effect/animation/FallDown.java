/*
 * Builds a new 600 ms translation animation on each call, for the caller to start on a view.
 */
package com.calvonex.frame.tileview.effect.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Function: 从上方落下的加载动画 (落下三个自身高度并弹跳)
 */
public class FallDown {

    public Animation createAnimation(Context context) {
        // The Y offsets are fractions of the view's own height, so a 40 px view starts 120 px
        // above its place and ends on it.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -3f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setInterpolator(new BounceInterpolator());
        animation.setDuration(600);
        return animation;
    }
}
