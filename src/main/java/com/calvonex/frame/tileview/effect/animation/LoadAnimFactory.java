/*
 * Turns an integer type constant into a freshly built Animation by delegating to the matching
 * creator's createAnimation with the given context; each call builds a new instance.
 */
package com.calvonex.frame.tileview.effect.animation;

import android.content.Context;
import android.view.animation.Animation;

/**
 * Function: 动画生产工厂
 */
public class LoadAnimFactory {


    // 生成动画
    public static final int FALL_DOWN = 0;
    public static final int GROW_UP = 1;
    public static final int SCALE_IN = 2;

    public static Animation getAnimation(Context context, int type) {
        Animation animation = null;
        switch (type) {
            case FALL_DOWN:
                animation = new FallDown().createAnimation(context);
                break;
            case GROW_UP:
                animation = new GrowUp().createAnimation(context);
                break;
            case SCALE_IN:
                animation = new ScaleIn().createAnimation(context);
                break;
            // For an unknown type the method returns null, so callers must check the result.
            default:
                break;
        }
        return animation;
    }


}
