/*
 * Animates a marker image across a TileView from the first to the second entry of a position list,
 * optionally re-anchoring it at the start first. The move changes the view's translation and does
 * not reposition the marker.
 */
package com.calvonex.smart.anyang.m.continuous.util;

import android.util.Log;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.calvonex.smart.anyang.m.continuous.Config;
import com.qozix.tileview.TileView;

import hyz.wakaka.continuouspositioning.bean.PositionBean;

import java.util.List;

public class TileViewUtil {


    /**
     * positionBeans must hold at least two entries: index 0 is the start and index 1 the end. Any
     * further entries are ignored.
     */
    public void move(TileView tileView, ImageView movingImg, List<PositionBean> positionBeans, boolean needReset) {
        Log.d("wakaka","needReset"+needReset);
        int startX = positionBeans.get(0).getX();
        int startY = positionBeans.get(0).getY();
        int endX = positionBeans.get(1).getX();
        int endY = positionBeans.get(1).getY();

        float scale = tileView.getScale();
        // Re-adding the marker at the start point and zeroing its translation makes the relative
        // translation below land on the end point; without a reset, the offset adds to whatever
        // translation earlier moves left.
        if (needReset) {
            tileView.removeMarker(movingImg);
            tileView.addMarker(movingImg, startX, startY, null, null);
            movingImg.setTranslationX(0f);
            movingImg.setTranslationY(0f);
        }

        ViewPropertyAnimator anim = movingImg.animate();
        // Map-unit deltas are multiplied by the current scale to get screen pixels, e.g. start x
        // 100 and end x 160 at scale 0.5 move the image 30 px right.
        anim.translationXBy((endX - startX) * scale).translationYBy((endY - startY) * scale);
        anim.setDuration(Config.INSTANCE.getAnimDuration()).start();

    }
}
