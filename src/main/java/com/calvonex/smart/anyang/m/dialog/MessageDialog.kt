/*
 * Shows a summary popup for a Message passed through the arguments bundle under the key "Message".
 * newInstance writes that key and onViewCreated reads it back. The popup labels the type and shows
 * the title and image, and its button opens MessageDetailActivity with the same message before
 * closing. Because the data lives in the arguments, a restored instance can rebuild its view.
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
import android.widget.TextView
import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.ui.act.MessageDetailActivity

class MessageDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_message, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This throws if the dialog was not made through newInstance, since the arguments would be
        // null or hold no Message.
        val message = arguments!!["Message"] as Message
        // Types 1, 2 and 3 get the Chinese labels for exhibition, event and lecture. Any other
        // type leaves tvType as the layout set it.
        when (message.type) {
            1 -> getView()!!.findViewById<TextView>(R.id.tvType).text = "展览"
            2 -> getView()!!.findViewById<TextView>(R.id.tvType).text = "活动"
            3 -> getView()!!.findViewById<TextView>(R.id.tvType).text = "讲座"
        }
        getView()!!.findViewById<TextView>(R.id.tvTitle).text = message.title
        getView()!!.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { dismiss() }
        // The placeholder mipmap shows in ivImage while Glide loads message.img.
        Glide.with(context).load(message.img).placeholder(R.mipmap.default_message_image)
                .into(getView()!!.findViewById<ImageView>(R.id.ivImage))
        getView()!!.findViewById<Button>(R.id.btnSure)
                .setOnClickListener {
                    // The same Message goes to the detail screen as an extra under the same key,
                    // and the popup closes after starting it.
                    startActivity(Intent(context, MessageDetailActivity::class.java).putExtra("Message", message))
                    dismiss()
                }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            // The width is 86% of the screen, for example 928 px on a 1080 px display, and the
            // height wraps the content.
            dialog!!.window!!.setLayout((dm.widthPixels * 0.86).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        /**
         * This is the only place the arguments are filled, and putSerializable requires Message to
         * be Serializable.
         */
        fun newInstance(message: Message): MessageDialog {
            val dialog = MessageDialog()
            val bundle = Bundle()
            bundle.putSerializable("Message", message)
            dialog.arguments = bundle
            return dialog
        }
    }
}
