/*
 * Shows a confirmation dialog for switching to a given floor, and confirming passes that floor to
 * the callback before closing. The floor and callback live in fields set by the constructor.
 * onViewCreated reads them for the message text and the confirm handler. onCreateView strips the
 * title and background, onViewCreated wires the three buttons, and onStart sizes the window once
 * it exists.
 */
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
import com.calvonex.smart.anyang.m.util.Callback
import java.util.Locale

/**
 * The callback and floor come only through the constructor and are never put in the arguments
 * bundle, so a dialog the fragment manager rebuilds after a restart closes at once.
 */
@SuppressLint("ValidFragment")
class ChangeFloorDialog(var posCallback: Callback<Int>, var floor: Int) : DialogFragment() {

    /**
     * The framework calls this no-arg form, which fills the fields with an empty callback and
     * floor 0.
     */
    constructor() : this(Callback {}, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // dismissAllowingStateLoss is used because a plain dismiss commits a transaction that can
        // throw once state has been saved.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestWindowFeature must run before the content is set, so it sits here before the
        // layout is inflated. The transparent background lets the layout draw its own shape.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_change_floor, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        getView()!!.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { dismiss() }
        getView()!!.findViewById<TextView>(R.id.tv_cancel)
                .setOnClickListener { dismiss() }

        getView()!!.findViewById<TextView>(R.id.tv_confirm)
                .setOnClickListener {
                    // The callback runs before dismiss and receives the floor given at
                    // construction.
                    posCallback.call(floor)
                    dismiss()
                }

        // The floor is turned into text and formatted into R.string.dialog_switch_floor with the
        // default locale.
        getView()!!.findViewById<TextView>(R.id.tv_content).text = String.format(Locale.getDefault(), getString(R.string.dialog_switch_floor), floor.toString())
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            // The width is 86% of the screen, so 1080 px gives (1080 * 0.86).toInt() = 928, and
            // the height wraps the content. It is set in onStart, when the dialog window exists.
            dialog!!.window!!.setLayout((dm.widthPixels * 0.86).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
