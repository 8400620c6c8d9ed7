/*
 * Shows the app name followed by "V" and the version name that AppUtil reads for this context,
 * with a close icon, in a title-less dialog. The dialog is 72% of the screen width, narrower than
 * the other dialogs.
 */
package com.calvonex.smart.anyang.m.dialog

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
import com.calvonex.zwf.commonutil.AppUtil

class VersionDialog : DialogFragment() {

    companion object {
        fun newInstance(): VersionDialog = VersionDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_version, container)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        with(view!!) {
            // The parts join with no spaces, so an app name "A" and version "1.2" show as "AV1.2".
            findViewById<TextView>(R.id.tvVersionInfo).text = getString(R.string.app_name) + "V" + AppUtil.getVersionName(this@VersionDialog.context)

            findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                dismiss()
            }
        }
        // The base call runs only after the text and the close listener are set.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        if (dialog!= null) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            // Example: a screen 1080 px wide gives 1080 * 0.72 = 777.6, which truncates to 777 px,
            // while the height wraps the content.
            val width = (metrics.widthPixels * 0.72).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
