/*
 * A dialog fragment that fetches map facilities over the network, shows them as a three-column
 * grid of round icons with titles, and hands the tapped facility to the callback given at
 * construction before closing. onCreateView strips the window title and background. onViewCreated
 * wires the close button and starts the request. renderFacility builds the adapter once a
 * non-empty list arrives. onStart widens the window to 86% of the screen width.
 */
package com.calvonex.smart.wusu.m.util

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.GridLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.MapFacility
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.calvonex.zwf.commonutil.DensityUtil
import kotlinx.android.synthetic.main.fragment_dialog_facility.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.find

/**
 * posCallback is kept as a constructor property and receives the facility the user picks.
 */
@SuppressLint("ValidFragment")
class FacilityDialog(var posCallback: Callback<MapFacility>) : DialogFragment(), AnkoLogger {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the content view is attached, so this happens
        // here rather than in onViewCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_facility, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping outside does not close the dialog, so only ivClose or picking a facility
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false)

        ivClose.setOnClickListener { dismiss() }
        requestMapFacility()
    }

    fun requestMapFacility() {
        // The filter drops empty lists, so renderFacility never runs and the grid stays without an
        // adapter. Errors are only logged through AnkoLogger.
        RetrofitHelper
                .requestMapFacilities()
                .doOnSubscribe { RxBus.subscribe(context, it) }
                .filter { !it.isEmpty() }
                .subscribe({ renderFacility(it) }, { error(it.message) })
    }

    private fun renderFacility(facilities: List<MapFacility>) {
        rvFacility.layoutManager = GridLayoutManager(context, 3)
        // convert binds one facility to each grid cell, setting its title, its icon and its click
        // handler.
        rvFacility.adapter = object : RCommonAdapter<MapFacility>(context, R.layout.item_facility, facilities) {
            override fun convert(holder: ViewHolder, facility: MapFacility) {
                holder.setText(R.id.tvFacilityName, facility.title)

                val imageView = holder.convertView.find<ImageView>(R.id.ivFacilityIcon)
                val imgSize = DensityUtil.dp2px(imageView.context, 56f)

                // Round icon sized to 56dp
                Glide.with(imageView.context)
                        .load(facility.img)
                        .placeholder(R.mipmap.default_exhibit_icon)
                        .transform(CircleTransform(context))
                        .override(imgSize, imgSize)
                        .into(imageView)

                // The facility is reported to the callback first, and the dialog is dismissed
                // after that.
                holder.convertView.setOnClickListener {
                    posCallback.call(facility)
                    dismiss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // getDialog can return null here, and the guard skips the resizing in that case.
        if (dialog != null) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            // For example, a screen 1080 px wide gives 1080 × 0.86 = 928.8, which is truncated to
            // 928.
            val width = (metrics.widthPixels * 0.86).toInt()

            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
