/*
 * Loads exhibitions through RetrofitHelper when the view is created and lists them in a
 * RecyclerView. Each row shows a title, description and circle-cropped thumbnail. Tapping a row
 * closes the dialog and hands that Exhibition to `posCallback`. The request's disposable is
 * registered with RxBus under the host context. onStart then sizes the transparent window as a
 * fraction of the screen.
 */
package com.calvonex.smart.wusu.m.util

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Exhibition
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder

import kotlinx.android.synthetic.main.fragment_dialog_exhibition.*

/**
 * desc   : 展览对话框
 */

@SuppressLint("ValidFragment")
class ExhibitionDialog(var posCallback: Callback<Exhibition>) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the inflated layout's own background define the
        // visible shape.
        dialog.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_exhibition, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)

        ivClose.setOnClickListener { dismiss() }

        // An empty result renders nothing, and the empty error lambda drops failures silently, so
        // the list just stays blank.
        RetrofitHelper.requestExhibitions()
                .doOnSubscribe{RxBus.subscribe(context,it)}
                .subscribe({ if (!it.isEmpty()) renderExhibition(it) }, {})
    }

    private fun renderExhibition(list: List<Exhibition>) {
        rvExhibition.layoutManager = LinearLayoutManager(context)
        // Each row gets a 1 px offset below it, leaving a thin gap between rows.
        rvExhibition.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                outRect?.set(0, 0, 0, 1)
            }
        })
        rvExhibition.adapter = object : RCommonAdapter<Exhibition>(context, R.layout.item_exhibition_map, list) {
            override fun convert(holder: ViewHolder, exhibition: Exhibition) {
                //设置标题
                holder.setText(R.id.tvTitle, exhibition.title)
                //设置简介
                holder.setText(R.id.tvIntro, exhibition.desc)
                //设置图片
                val ivImage = holder.getView<ImageView>(R.id.ivImage)
                // The thumbnail is loaded asynchronously and passed through CircleTransform before
                // it reaches the ImageView.
                Glide.with(context)
                        .load(exhibition.thumb)
                        .transform(CircleTransform(context))
                        .into(ivImage)
                //设置点击事件
                val rowView = holder.convertView
                // The dialog is dismissed before the callback runs, so the receiver acts after the
                // dialog is already closing.
                rowView.setOnClickListener {
                    dismiss()
                    posCallback.call(exhibition)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            // On a 1080×1920 screen this gives 928 px wide (1080 × 0.86 = 928.8, truncated) and
            // 1152 px high.
            val width = (dm.widthPixels * 0.86).toInt()
            val height = (dm.heightPixels * 0.60).toInt()
            it.window.setLayout(width, height)
        }
    }
}
