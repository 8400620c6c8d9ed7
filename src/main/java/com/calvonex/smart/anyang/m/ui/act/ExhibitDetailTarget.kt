/*
 * Once Glide finishes loading a bitmap, this target sets it as the image of the given marker's
 * view.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.graphics.Bitmap

import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.calvonex.frame.tileview.bean.Marker

class ExhibitDetailTarget(private val marker: Marker) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
        marker.markerView.setImageBitmap(resource)
    }
}
