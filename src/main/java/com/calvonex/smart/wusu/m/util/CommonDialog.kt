/*
 * Shows one of four panels from a shared container layout, picked by `type` in onViewCreated. Each
 * builder makes its panel visible and reports the user's choice through `posCallback` before
 * dismissing. The download panel instead listens for DownloadStatus events on RxBus, registered
 * under the "Download" key so onDismiss can end them. onStart sizes the window to 90% of screen
 * width once the dialog is showing.
 */
package com.calvonex.smart.wusu.m.util

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.httputil.download.entity.DownloadStatus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.layout_custom_dialog_container.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

/**
 * desc   : 通用提示对话框
 */

@SuppressLint("ValidFragment")
class CommonDialog(var type: Int,
                   var posCallback: Callback<Any>?,
                   vararg str: String) : DialogFragment(),
        AnkoLogger {

    companion object {
        /**通用对话框*/
        val DLG_COMMON = 1
        /**下载进度条*/
        val DLG_DOWNLOAD_PRG = 2
        /**性别选择对话框*/
        val DLG_SELECT_SEX = 3
        /**自定义输入服务器对话框*/
        val DLG_EDIT_IP = 4
    }

    /**
     * Copied from the vararg; the common panel reads indices 0 to 2, so DLG_COMMON needs at least
     * three strings or an index exception is thrown.
     */
    var str: Array<String> = arrayOf(*str)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before the dialog gets its content, which happens
        // after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.layout_custom_dialog_container, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A type matching none of the constants runs no builder, so no click listeners are set.
        when (type) {
            DLG_COMMON -> buildCommonDialog()
            DLG_DOWNLOAD_PRG -> buildDownloadPrgDialog()
            DLG_SELECT_SEX -> buildSexSleDialog()
            DLG_EDIT_IP -> buildEditIpDialog()
        }

        // Only outside touches are blocked; the dialog stays cancelable otherwise.
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            // super.onStart has shown the dialog, so this overrides its default size; a 1080 px
            // wide screen gives 972 px, with height wrapping the content.
            dialog.window.setLayout((dm.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun buildCommonDialog() {
        llInnerCommon.visibility = View.VISIBLE
        tvTitle.text = str[0]
        tvMessage.text = str[1]
        btnSure.text = str[2]

        ivClose.setOnClickListener { dismiss() }
        // The callback gets no arguments; the close icon dismisses without calling it.
        btnSure.setOnClickListener {
            posCallback?.call()
            dismiss()
        }
    }

    private fun buildEditIpDialog() {
        llInnerEditIp.visibility = View.VISIBLE

        btnEdit.setOnClickListener {
            // Both fields go through as typed, with no trimming or checks, so empty fields give
            // empty strings.
            posCallback?.call(etIp.text.toString(), etRssI.text.toString())
            dismiss()
        }
        ivClose.setOnClickListener { dismiss() }
    }

    private fun buildSexSleDialog() {
        llInnerSexSle.visibility = View.VISIBLE

        // A null userInfo or any sex other than 1 preselects female; doing this before the
        // listener is attached keeps it from firing the callback.
        if (AppConfig.userInfo?.sex == 1) rbMale.isChecked = true else rbFemale.isChecked = true

        // Only a change of selection fires, so tapping the already checked button does nothing;
        // rbMale maps to 1 and anything else to 2.
        rgSex.setOnCheckedChangeListener { _, rbId ->
            posCallback?.call(if (R.id.rbMale == rbId) 1 else 2)
            dismiss()
        }
        ivClose.setOnClickListener { dismiss() }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Disposing the "Download" key ends the subscriptions registered in doOnSubscribe, so
        // progress events stop updating this dialog's view once it is gone. DialogFragment makes
        // itself the dialog's dismiss listener after onViewCreated, so this is the place for it.
        if (type == DLG_DOWNLOAD_PRG) RxBus.dispose("Download")
    }

    private fun buildDownloadPrgDialog() {
        llInnerDownloadPrg.visibility = View.VISIBLE
        tvDownloadPrg.text = getString(R.string.download_prepare)

        ivClose.setOnClickListener { dismiss() }

        // Events are observed on the main thread because the handler writes to a view; errors are
        // only logged through AnkoLogger.
        RxBus.mBus.ofType(DownloadStatus::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { RxBus.subscribe("Download", it) }
                .subscribe({ tvDownloadPrg.text = getString(R.string.downloading, it.formatStatusString) },
                        { error(it.message) })
    }

}
