/*
 * Shows the signed-in user's profile from the shared AppConfig.userInfo and lets the user edit it.
 * Setup wires the clicks: the avatar opens the inherited picture picker, sex opens a selection
 * dialog, and the other rows open UserInfoModifyActivity with a numeric UserInfoType. onResume
 * repaints every field from AppConfig.userInfo, so edits made in the modify screen show on return.
 * Sex and avatar edits go to the server through RetrofitHelper and are written back into
 * AppConfig.userInfo on success; the avatar takes two requests, an upload and then a profile
 * update with the returned value.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.smart.wusu.m.util.CommonDialog

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

class UserInfoActivity : FetchPictureActivity() {

    /**
     * A new dialog is assigned on each open of the sex selector; it is unset until the first open.
     */
    lateinit var commonDialog: CommonDialog

    override fun getLayout(): Int {
        return R.layout.activity_user_info
    }

    override fun initUiDataEvent() {
        val rlTop = findViewById<RelativeLayout>(R.id.rlTop)
        setupStatusBar(rlTop)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_user_info)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.ivAvator).setOnClickListener { fetchPicture() }
        findViewById<LinearLayout>(R.id.llSex).setOnClickListener { showSexSleDialog() }
        // The UserInfoType number (1, 3, 4 or 5 across these rows) is the only thing telling the
        // modify screen which field to edit.
        findViewById<LinearLayout>(R.id.llNickname).setOnClickListener { startActivity(intentFor<UserInfoModifyActivity>("UserInfoType" to 1)) }
        findViewById<LinearLayout>(R.id.llIdCard).setOnClickListener { startActivity(intentFor<UserInfoModifyActivity>("UserInfoType" to 3)) }
        findViewById<LinearLayout>(R.id.llPhone).setOnClickListener { startActivity(intentFor<UserInfoModifyActivity>("UserInfoType" to 4)) }
        findViewById<LinearLayout>(R.id.llSignature).setOnClickListener { startActivity(intentFor<UserInfoModifyActivity>("UserInfoType" to 5)) }

    }

    override fun onResume() {
        super.onResume()
        // An empty or null nickname, including when userInfo itself is null, falls back to
        // AppConfig.userName.
        findViewById<TextView>(R.id.tvNickname).text =
                if (TextUtils.isEmpty(AppConfig.userInfo?.user_nicename)) AppConfig.userName else AppConfig.userInfo?.user_nicename
        // Only a sex of exactly 1 shows male; any other value, or a null userInfo, shows female.
        findViewById<TextView>(R.id.tvSex).text =
                if (AppConfig.userInfo?.sex == 1) getString(R.string.sex_male) else getString(R.string.sex_female)
        findViewById<TextView>(R.id.tvIdCard).text = AppConfig.userInfo?.card_no
        findViewById<TextView>(R.id.tvPhone).text = AppConfig.userInfo?.mobile
        findViewById<TextView>(R.id.tvSignature).text = AppConfig.userInfo?.signature

        // The placeholder is shown while loading and when the avatar is null, and the image is
        // decoded at 256 by 256.
        Glide.with(context)
                .load(AppConfig.userInfo?.avatar)
                .placeholder(R.mipmap.default_avator)
                .transform(CircleTransform(context))
                .override(256, 256)
                .into(findViewById<ImageView>(R.id.ivAvator))

    }

    private fun showSexSleDialog() {
        val sexCallback = object : Callback<Any> {
            override fun call(vararg objects: Any) {
                // The dialog must pass an Int as its first argument; any other type makes this
                // cast throw.
                modifySex(objects[0] as Int)
            }
        }

        commonDialog = CommonDialog(CommonDialog.DLG_SELECT_SEX, sexCallback)
        val ft = supportFragmentManager.beginTransaction()
        ft.add(commonDialog, "DLG_SELECT_SEX")
        // Allowing state loss lets the dialog open even after the activity state was saved, though
        // it then is not restored.
        ft.commitAllowingStateLoss()
    }

    /**
     * The picked file is previewed at once, before the upload has finished or even been sent.
     */
    override fun onPictureFetched(path: String) {
        Glide.with(context)
                .load(path)
                .transform(CircleTransform(context))
                .into(findViewById<ImageView>(R.id.ivAvator))

        uploadAvator(path)
    }

    private fun uploadAvator(path: String) {
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            val file = File(path)
            /*A File It is used to represent the address of a file (a saved path in the phone), not the contents of the file;*/
            val avator = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            /*A ResponseBody or RequestBody is the contents of a file (a stream of input bytes), not a representation of the location of that content*/

            RetrofitHelper.uploadAvator(avator)
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                        // The upload's progress dialog closes here, and modifyAvator opens its own
                        // for the second request.
                        hidePrgDialog()

                        modifyAvator(it)
                        // The cache takes the new value as soon as the upload succeeds, without
                        // waiting for the profile update; a failure of that update leaves it in
                        // place.
                        AppConfig.userInfo?.avatar = it
                        Glide.with(context)
                                .load(AppConfig.userInfo?.avatar)
                                .placeholder(R.mipmap.default_avator)
                                .transform(CircleTransform(context))
                                .into(findViewById<ImageView>(R.id.ivAvator))
                    }, onError)
        } else {
            toast(R.string.network_invalid)
        }
    }

    private fun modifySex(sex: Int) {
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            // Sex is sent as text under field code 2; the label and cache change only on success,
            // so a failed request leaves the old value shown.
            RetrofitHelper.modifyUserInfo(2, sex.toString())
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                        findViewById<TextView>(R.id.tvSex).text =
                                if (sex == 1) getString(R.string.sex_male) else getString(R.string.sex_female)
                        AppConfig.userInfo?.sex = sex
                        hidePrgDialog()
                    }, onError)

        } else {
            toast(R.string.network_invalid)
        }
    }

    private fun modifyAvator(avator: String) {
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            // Field code 0 saves the string returned by the upload as the avatar.
            RetrofitHelper.modifyUserInfo(0, avator)
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                        hidePrgDialog()
                    }, onError)

        } else {
            toast(R.string.network_invalid)
        }
    }

}
