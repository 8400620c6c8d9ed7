/*
 * This is the language-choice screen. It requests storage, camera and location permissions, then
 * starts a device-number request. Picking Chinese or English stores the choice in AppConfig,
 * applies it through CommonUtil.configLanguage and opens MainActivity. A third option opens an
 * edit dialog whose value replaces Config.rssi.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.Manifest
import android.text.TextUtils

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.App
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.app.DEFAULT_DEVICE_NO
import com.calvonex.smart.anyang.m.app.LANG_CHINESE
import com.calvonex.smart.anyang.m.app.LANG_ENGLISH
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.smart.anyang.m.util.StatusBarUtil
import com.calvonex.smart.wusu.m.util.CommonDialog

import kotlinx.android.synthetic.main.activity_language.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import pub.devrel.easypermissions.EasyPermissions

class LanguageActivity : BaseActivity(), AnkoLogger {

    companion object {
        /**
         * Request code passed to EasyPermissions so that the permission result can be matched to
         * this request.
         */
        const val PERMISSION_ACCESS_STORAGE_CAMERA = 101

    }

    /**
     * Assigned in showEditIpDialog before the dialog exists, so the callback can always dismiss
     * it.
     */
    lateinit var commonDialog: CommonDialog

    override fun getLayout() = R.layout.activity_language

    var perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    override fun initUiDataEvent() {

        App.actList.add(this)
        StatusBarUtil.setBarTranslucent(context)

        // Permissions are requested on every initialisation, and the buttons are wired without
        // waiting for the result.
        EasyPermissions.requestPermissions(context, getString(R.string.ask_permission), PERMISSION_ACCESS_STORAGE_CAMERA, *perms)

        tvLangCh.setOnClickListener {

            // The language is stored before it is applied. This activity is not finished, so it
            // stays in the back stack under MainActivity.
            AppConfig.defaultLanguage = LANG_CHINESE
            CommonUtil.configLanguage(context,LANG_CHINESE)
            startActivity<MainActivity>()

        }
        tvLangEn.setOnClickListener {

            AppConfig.defaultLanguage = LANG_ENGLISH
            CommonUtil.configLanguage(context,LANG_ENGLISH)
            startActivity<MainActivity>()
        }

        tvLangSle.setOnClickListener {
            showEditIpDialog()
        }

        reqDeviceNo()
    }

    /**
     * Requests a device number from the server while the default one is still set.
     */
    private fun reqDeviceNo() {
        // Skipped when offline or when a device number other than DEFAULT_DEVICE_NO is already
        // stored. A successful reply overwrites the default, so later launches do not ask again.
        if(CommonUtil.isNetworkConnected() && TextUtils.equals(AppConfig.deviceNo,DEFAULT_DEVICE_NO)){
            RetrofitHelper.reqDeviceNo()
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                        AppConfig.deviceNo = it
                    },onError)
        }
    }

    fun showEditIpDialog() {
        val posCallback = Callback<Any> {
            commonDialog.dismiss()
            // Element 1 of the callback data holds the rssi text. Empty or non-numeric text keeps
            // the current Config.rssi.
            val rssiStr = it[1].toString()
            if(rssiStr.isNotEmpty()){
                // For example, "-70" sets rssi to -70, while "abc" leaves the current value
                // unchanged.
                Config.rssi = rssiStr.toIntOrNull() ?: Config.rssi
            }
            // The toast shows the resulting value whether or not it changed.
            toast("rssi${Config.rssi}")
        }
        commonDialog = CommonDialog(CommonDialog.DLG_EDIT_IP, posCallback)
        val ft = supportFragmentManager.beginTransaction()
        ft.add(commonDialog, "DLG_COMMON")
        // Allowing state loss lets the dialog be added even after the state has been saved, but
        // such an add can be lost on restore.
        ft.commitAllowingStateLoss()
    }
}
