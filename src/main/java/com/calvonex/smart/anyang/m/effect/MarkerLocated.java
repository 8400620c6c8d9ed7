/*
 * Plays a grow-up animation on a marker view when a marker is located, and the view keeps its
 * enlarged end state.
 */
package com.calvonex.smart.anyang.m.effect;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calvonex.frame.tileview.effect.MarkerLocatedEffect;
import com.calvonex.smart.anyang.m.R;

public class MarkerLocated implements MarkerLocatedEffect {
    private Animation aniToBig;

    private View mView = null;

    public MarkerLocated(Context context) {
        aniToBig = AnimationUtils.loadAnimation(context, R.anim.marker_grow_up);
        aniToBig.setInterpolator(new AccelerateInterpolator());
        // Fill-after holds the view at the animation's final frame so it does not snap back to its
        // original size.
        aniToBig.setFillAfter(true);
    }


    @Override
    public void attachToView(View view, View shadowView) {
        // The shadow view is ignored, and a null view is stored without animating anything. Every
        // attach reuses the same Animation object.
        this.mView = view;
        if (mView != null) {
            mView.startAnimation(aniToBig);
        }
    }

}
