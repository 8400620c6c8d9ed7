/*
 * Lets the user pick one exhibit from a list, where tapping a row passes that exhibit's sid to the
 * callback and closes the dialog. The list and callback come in through the constructor.
 * onViewCreated wires the close icon and calls renderData, which binds dataList to a RecyclerView
 * through an RCommonAdapter. onStart then fixes the window at 86% of screen width and 60% of
 * screen height.
 */
package com.calvonex.smart.anyang.m.dialog

import android.annotation.SuppressLint
import android.graphics.Color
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
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.calvonex.zwf.commonutil.DensityUtil

/**
 * The callback and list come only through the constructor, so a dialog the fragment manager
 * rebuilds after a restart closes at once.
 */
@SuppressLint("ValidFragment")
class MultiExhibitDialog(var posCallback: Callback<Int>, var dataList: MutableList<ExhibitBean>) : DialogFragment() {

    /**
     * The framework calls this form, which gives an empty list and a callback that ignores its
     * argument.
     */
    constructor() : this(Callback {}, mutableListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_multi_exhibit, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Touches outside the dialog do not close it, so the close icon or a row tap ends it.
        dialog.setCanceledOnTouchOutside(false)
        getView()!!.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { dismiss() }

        renderData()
    }

    /**
     * This runs from onViewCreated, after getView() is set, so the non-null assertions hold.
     */
    private fun renderData() {
        getView()!!.findViewById<RecyclerView>(R.id.rvExhibit).layoutManager = LinearLayoutManager(context)
        getView()!!.findViewById<RecyclerView>(R.id.rvExhibit).adapter = object : RCommonAdapter<ExhibitBean>(context, R.layout.item_multi_exhibit, dataList) {
            // convert runs each time a row is bound. Rows are recycled, so the click listener is
            // set again each time to capture the exhibit now in that row.
            override fun convert(holder: ViewHolder, exhibit: ExhibitBean) {
                holder.setText(R.id.tvTitle, exhibit.title)
                val ivIcon = holder.convertView.findViewById<ImageView>(R.id.ivIcon)

                // The icon size in pixels sizes the Glide request square, so the circle transform
                // works on a size-by-size image rather than the full source.
                val size = DensityUtil.dp2px(ivIcon.context, 48f)
                Glide.with(ivIcon.context)
                        .load(exhibit.list_img)
                        .placeholder(R.mipmap.default_exhibit_icon)
                        .transform(CircleTransform(context))
                        .override(size, size)
                        .into(ivIcon)
                holder.convertView.setOnClickListener {
                    // The callback receives the exhibit's sid. dismiss follows, so the dialog
                    // closes after the caller has the value.
                    posCallback.call(exhibit.sid)
                    dismiss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            // The height is fixed rather than wrapping the content. For example, 1920 px tall
            // gives (1920 * 0.6).toInt() = 1152, and 1080 px wide gives 928.
            dialog!!.window!!.setLayout((dm.widthPixels * 0.86).toInt(), (dm.heightPixels * 0.6).toInt())
        }
    }
}
