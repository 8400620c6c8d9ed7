/*
 * Base screen that lets the user pick one JPEG or PNG picture from the gallery or the camera and
 * hands its file path to a subclass through onPictureFetched. fetchPicture first makes sure
 * storage and camera permissions are granted, then opens the picker. The choice comes back in
 * onActivityResult, which turns the returned Uri into a file path before calling the subclass. On
 * one of its two branches it compresses the picture first.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.zwf.commonutil.SDCardUtil
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.FileCallback

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

abstract class FetchPictureActivity : BaseActivity() {

    companion object {
        const val REQUEST_CODE_CHOOSE = 1
        const val PERMISSION_ACCESS_STORAGE_CAMERA = 102
    }

    val perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )

    /**
     * If permissions are missing, this only asks for them. EasyPermissions calls this method again
     * once all three are granted for this request code, and the picker opens then.
     */
    @AfterPermissionGranted(PERMISSION_ACCESS_STORAGE_CAMERA)
    fun fetchPicture() {
        if (!EasyPermissions.hasPermissions(context, *perms)) {
            EasyPermissions.requestPermissions(
                context,
                getString(R.string.ask_permission),
                PERMISSION_ACCESS_STORAGE_CAMERA,
                *perms
            )
        } else {
            Matisse.from(context)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .capture(true)
                .captureStrategy(CaptureStrategy(true, "com.calvonex.smart.anyang.m.fileprovider"))
                .gridExpectedSize(256)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .theme(R.style.Matisse_Dracula)
                .countable(true)
                .maxSelectable(1)
                .imageEngine(GlideEngine())
                .forResult(REQUEST_CODE_CHOOSE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwarding to EasyPermissions is what lets it call the annotated fetchPicture again
        // after a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            context
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            val selected = Matisse.obtainResult(data)
            // Only the first selection is used, since the picker allows at most one.
            if (selected != null && selected.size > 0) {
                var imgPath = selected[0].path
                // Gallery media Uris are resolved to a real file path and passed on without
                // compression.
                if (imgPath.startsWith("/external/images/media/")) {
                    imgPath = CommonUtil.getRealPathFromUri(context, selected[0])
                    onPictureFetched(imgPath)
                } else {
                    // Other paths are rebuilt under the SD card's Pictures folder from the third
                    // split segment. For example, "/x/IMG_1.jpg" splits into "", "x" and
                    // "IMG_1.jpg", giving the SD card path plus "/Pictures/IMG_1.jpg".
                    imgPath = SDCardUtil.getSDCardPath() + "/Pictures/" + imgPath.split("/")[2]
                    val options = Tiny.FileCompressOptions()
                    // Subclasses get the compressed output file, not the source; a failed
                    // compression has no file and passes nothing on.
                    Tiny.getInstance().source(imgPath).asFile().withOptions(options).compress(FileCallback { isSuccess, outfile ->
                        if (isSuccess) onPictureFetched(outfile)
                    })
                }
            }
        }
    }

    /**
     * Receives a local file path from either branch of onActivityResult.
     */
    abstract fun onPictureFetched(path: String)
}
