/*
 * Asks the server whether a newer app version exists and, if one does, downloads and installs the
 * APK. checkApp needs storage permissions first; without them it requests them, and after the
 * grant EasyPermissions calls checkAppAgain, which reuses the saved flag. A reply offering a new
 * version opens a confirm dialog whose button starts the download. The download replaces
 * commonDialog with a progress dialog and posts progress through RxBus. When the download
 * completes, it closes that dialog and opens the installer.
 */
package com.calvonex.smart.anyang.m.ui.base

import android.Manifest
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.dialog.VersionDialog
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.smart.wusu.m.util.CommonDialog
import com.calvonex.zwf.commonutil.AppUtil
import com.calvonex.zwf.commonutil.SDCardUtil
import com.calvonex.zwf.httputil.download.RxDownload

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.jetbrains.anko.error

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

abstract class CheckUpdateActivity : BaseActivity()
{
    companion object
    {
        const val PERMISSION_ACCESS_STORAGE = 101
    }

    lateinit var commonDialog: CommonDialog
    lateinit var versionDialog: VersionDialog

    val perms = arrayOf(//应用使用了的权限组
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Holds the flag from the last checkApp call so the retry after the permission grant can reuse
     * it.
     */
    private var checkFlag = false

    /**
     * @param flag 为true时，已是最新版本也给出提示
     */
    fun checkApp(flag: Boolean)
    {
        checkFlag = flag
        if (EasyPermissions.hasPermissions(context, *perms))
        {
            val ver = AppUtil.getVersionCode(context)
            RetrofitHelper.checkAppUpdate("YOUR_APP_KEY", "YOUR_APP_SECRET", 1, ver, AppConfig.deviceNo)
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                                   // 2001 shows the latest-version dialog only when flag is true,
                                   // 2002 offers to download versionInfo.versionUrl, and 2004 logs
                                   // msg; any other status does nothing.
                                   when (it.status)
                                   {
                                       "2001" -> if (flag) showLatestVersionDialog()
                                       "2002" -> showNewVersionDialog(it.versionInfo.versionUrl)
                                       "2004" -> error(it.msg)
                                   }
                               }, { error(it.localizedMessage) })
        }
        else EasyPermissions.requestPermissions(context, getString(R.string.ask_permission), PERMISSION_ACCESS_STORAGE, *perms)
    }

    /** EasyPermissions runs only methods without arguments: after the grant, the check asked for runs again. */
    @AfterPermissionGranted(PERMISSION_ACCESS_STORAGE)
    private fun checkAppAgain() = checkApp(checkFlag)

    private fun showLatestVersionDialog()
    {
        versionDialog = VersionDialog()
        val ft = supportFragmentManager.beginTransaction()
        ft.add(versionDialog, "DLG_COMMON")
        ft.commitAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to EasyPermissions, which runs the annotated checkAppAgain when
        // PERMISSION_ACCESS_STORAGE is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, context)
    }

    private fun showNewVersionDialog(url: String)
    {
        commonDialog = CommonDialog(CommonDialog.DLG_COMMON, object : Callback<Any>
        {
            override fun call(it: Array<out Any>?)
            {
                loadApp(url)
            }
        }, "温馨提示", "检测到新版本，是否更新？", "更新")
        val ft = supportFragmentManager.beginTransaction()
        ft.add(commonDialog, "DLG_COMMON")
        ft.commitAllowingStateLoss()
    }

    private fun loadApp(url: String)
    {
        // The file name is the text after the last slash, e.g. ".../files/app.apk" gives
        // "app.apk"; a URL with no slash keeps the whole string, because lastIndexOf returns -1.
        val saveName = url.substring(url.lastIndexOf("/") + 1)
        val savePath = SDCardUtil.getSDCardPath() + "/Update/"
        val file = File(savePath)
        // mkdir creates only the last directory, so the SD card path must already exist.
        if (!file.exists()) file.mkdir()

        RxDownload.getInstance().download(url, saveName, savePath)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // This replaces commonDialog with the progress dialog, so the dismiss in
                    // doOnComplete closes the progress dialog, not the confirm dialog.
                    showDownloadPrgDialog()
                    // Passes this download's disposable to RxBus under the key "Download"; each
                    // progress item is then posted by doOnNext.
                    RxBus.subscribe("Download", it)
                }
                .doOnNext { RxBus.post(it) }
                .doOnError { error(it.localizedMessage) }
                .doOnComplete {
                    commonDialog.dismiss()
                    installApk(savePath, saveName)
                }.subscribe({}, onError)
    }

    private fun installApk(savePath: String, saveName: String)
    {
        val apkFile = File(savePath, saveName)
        // From Android N on, plain file URIs can't be passed to other apps, so a FileProvider
        // content URI with this authority is used; older versions get a file URI.
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(context, "com.calvonex.smart.anyang.m.fileprovider", apkFile)
        else Uri.fromFile(apkFile)
        AppUtil.installApk(context, uri)
    }

    private fun showDownloadPrgDialog()
    {
        commonDialog = CommonDialog(CommonDialog.DLG_DOWNLOAD_PRG, null)
        val ft = supportFragmentManager.beginTransaction()
        ft.add(commonDialog, "DLG_DOWNLOAD_PRG")
        ft.commitAllowingStateLoss()
    }


}
