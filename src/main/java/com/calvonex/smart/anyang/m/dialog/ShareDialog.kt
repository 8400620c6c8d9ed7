/*
 * Shows four share targets and a close icon in a title-less dialog that is 86% of the screen
 * width. Each target button dismisses the dialog and then asks the package manager whether the
 * matching app is installed. If it is, the platform goes to the host's OnShareListener; if not, a
 * toast names the missing app. The listener is taken from the context in onAttach and cleared in
 * onDetach, and attaching to a host that does not implement it throws.
 */
package com.calvonex.smart.anyang.m.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView

import com.calvonex.smart.anyang.m.R
import com.umeng.socialize.bean.SHARE_MEDIA

import java.util.Locale

import org.jetbrains.anko.toast

class ShareDialog : DialogFragment() {

    /**
     * Holds the host as listener between onAttach and onDetach and is null at other times, so the
     * safe calls in doShare then send nothing.
     */
    private var mListener: OnShareListener? = null

    companion object {
        fun newInstance(): ShareDialog = ShareDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title feature must be requested here, before the dialog's content is set, or the
        // request fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window background is transparent, so only the layout's own background and corners
        // show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_share, container)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        with(view!!) {
            findViewById<ImageButton>(R.id.ibQQ).setOnClickListener {
                doShare(SHARE_MEDIA.QQ)
            }

            findViewById<ImageButton>(R.id.ibWeibo).setOnClickListener {
                doShare(SHARE_MEDIA.SINA)
            }

            findViewById<ImageButton>(R.id.ibWechat).setOnClickListener {
                doShare(SHARE_MEDIA.WEIXIN)
            }

            findViewById<ImageButton>(R.id.ibWechatFv).setOnClickListener {
                doShare(SHARE_MEDIA.WEIXIN_CIRCLE)
            }

            findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                dismiss()
            }
        }
        // The base call runs only after every click listener is in place.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Dismisses first, then checks the app and shares or shows a toast. WEIXIN and WEIXIN_CIRCLE
     * check the same package and show the same message. Any other platform only dismisses.
     */
    private fun doShare(platform: SHARE_MEDIA) {
        dismiss()

        when (platform) {
            SHARE_MEDIA.QQ -> {
                if (isQQInstalled(context)) {
                    mListener?.share(platform)
                } else {
                    val msg = getString(R.string.no_qq)
                    activity.toast(msg)
                }
            }

            SHARE_MEDIA.SINA -> {
                if (isWeiBoInstalled(context)) {
                    mListener?.share(platform)
                } else {
                    val msg = getString(R.string.no_weibo)
                    activity.toast(msg)
                }
            }

            SHARE_MEDIA.WEIXIN -> {
                if (isWeiXinInstalled(context)) {
                    mListener?.share(platform)
                } else {
                    val msg = getString(R.string.no_weixin)
                    activity.toast(msg)
                }
            }

            SHARE_MEDIA.WEIXIN_CIRCLE -> {
                if (isWeiXinInstalled(context)) {
                    mListener?.share(platform)
                } else {
                    val msg = getString(R.string.no_weixin)
                    activity.toast(msg)
                }
            }

            else -> { }
        }
    }

    /**
     * The attaching context must implement OnShareListener, or this throws a RuntimeException that
     * names the context; a null context fails on the !! instead.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnShareListener) {
            mListener = context
        } else {
            throw RuntimeException("${context!!.toString()} must implement OnShareListener")
        }
    }

    override fun onStart() {
        super.onStart()

        // Example: a screen 1080 px wide gives 1080 * 0.86 = 928.8, which truncates to 928 px,
        // while the height wraps the content.
        if (dialog != null) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            val width = (metrics.widthPixels * 0.86).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    // 判断分享应用是否安装

    fun isQQInstalled(context: Context): Boolean = isInstalled(context, "com.tencent.mobileqq")

    fun isWeiBoInstalled(context: Context): Boolean = isInstalled(context, "com.sina.weibo")

    fun isWeiXinInstalled(context: Context): Boolean = isInstalled(context, "com.tencent.mm")

    /**
     * Reads every installed package and lowercases each name with the English locale, so the
     * comparison does not depend on the device language. It then looks for an exact match. pkgName
     * is not lowercased, so it must already be lowercase to match. It returns false when there is
     * no package manager.
     */
    fun isInstalled(context: Context, pkgName: String): Boolean {
        val pm = context.applicationContext.packageManager
        if (pm != null) {
            val packages = pm.getInstalledPackages(0)
            val names = packages.map { it.packageName.toLowerCase(Locale.ENGLISH) }
            return names.contains(pkgName)
        }
        return false
    }

    /**
     * The host activity implements this, and doShare calls it only after it confirms that the
     * chosen app is installed.
     */
    interface OnShareListener {
        fun share(platform: SHARE_MEDIA)
    }
}
