package com.calvonex.smart.anyang.m.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.calvonex.smart.anyang.m.R

/**
 * The text comes through the constructor rather than an arguments Bundle. The lint check requiring
 * a no-argument fragment constructor is suppressed for that. The saved state keeps the text for
 * the no-argument constructor, which the fragment manager uses after a restart.
 */
@SuppressLint("ValidFragment")
open class TextDialog(var text: String) : DialogFragment() {

    constructor() : this("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = savedInstanceState?.getString("text") ?: text
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("text", text)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_text, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Touching outside no longer closes it. The close button and the back key still do.
        dialog.setCanceledOnTouchOutside(false)

        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.tv_content).text = text
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            // The width is 86% of the screen, so 1080 px gives 928 px.
            val width = (metrics.widthPixels * 0.86).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
