/*
 * Shows a title-less survey prompt with a close icon and a confirm button, 86% of the screen
 * width. Confirm builds a survey URL from the host in Config.resIp on port 65510 and puts it in
 * the "Url" extra. It then starts SurveyActivity with that extra and dismisses the dialog.
 */
package com.calvonex.smart.anyang.m.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.ui.act.SurveyActivity

class SurveyDialog : DialogFragment() {

    companion object {
        fun newInstance(): SurveyDialog = SurveyDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_survey, container)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        with(view!!) {
            findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                dismiss()
            }

            findViewById<Button>(R.id.btnSure).setOnClickListener {
                // Config.resIp is read on each click, not when the dialog is created.
                val url = "http://${Config.resIp}:65510/" + "/index.php?g=mapi&m=interactive&a=papers&language=1&type=1"
                // The intent is built from the fragment's context, and startActivity runs before
                // dismiss so that the launch does not depend on the dialog still showing.
                val intent = Intent(this@SurveyDialog.context, SurveyActivity::class.java)
                intent.putExtra("Url", url)
                startActivity(intent)
                dismiss()
            }
        }
        // The base call runs only after both listeners are in place.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Example: a screen 1080 px wide gives 928 px (1080 * 0.86 = 928.8, truncated).
        if (dialog != null) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            val width = (metrics.widthPixels * 0.86).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
