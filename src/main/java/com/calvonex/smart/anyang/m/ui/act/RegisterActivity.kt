/*
 * Registers a new user from account, password, password confirmation and phone, with an optional
 * avatar chosen through the inherited picture flow. Picking a picture shows it as a circle and
 * uploads it at once. The value the server returns is kept in avatorPath and sent with the
 * registration. Input is checked locally before doRegister posts it, and the screen closes only
 * when registration succeeds.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.text.TextUtils
import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.CommonUtil
import java.io.File
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.toast

class RegisterActivity : FetchPictureActivity() {

    /**
     * Set only when an avatar upload succeeds. Otherwise it stays empty, and doRegister sends that
     * empty value.
     */
    var avatorPath = ""

    override fun getLayout() = R.layout.activity_register

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.register)
        ivBack.setOnClickListener { finish() }
        ivAvator.setOnClickListener { fetchPicture() }
        btnRegister.setOnClickListener { register() }
    }

    /**
     * Receives the local path of the chosen picture. The preview is drawn before the upload
     * starts, so it still shows if the upload later fails.
     */
    override fun onPictureFetched(path: String) {
        Glide.with(context)
                .load(path)
                .transform(CircleTransform(context))
                .into(ivAvator)
        uploadAvator(path)
    }

    private fun uploadAvator(path: String) {
        if (CommonUtil.isNetworkConnected()) {
            //Loading dialog
            val prgDialogMsg = getString(R.string.waiting)
            showPrgDialog(prgDialogMsg)
            //End
            val file = File(path)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // On success the dialog is hidden and the returned string replaces avatorPath.
            // Failures go to the inherited onError handler.
            RetrofitHelper.uploadAvator(requestFile)
                    .doOnSubscribe(this.onSubscribe)
                    .subscribe({
                        //Dismiss Loading dialog
                        hidePrgDialog()
                        //End
                        this.avatorPath = it
                    }, onError)
        } else {
            toast(R.string.network_invalid)
        }
    }

    /**
     * Checks run in order and only the first failure is shown, mostly using that field's hint as
     * the message. For example, a 5-character password stops at the password check even if the
     * phone is also empty.
     */
    private fun register() {
        val account = etAccount.text.toString()
        val pwd = etPwd.text.toString()
        val pwdAgain = etPwdAgain.text.toString()
        val phone = etPhone.text.toString()
        if (TextUtils.isEmpty(account)) {
            toast(etAccount.hint)
        } else if (TextUtils.isEmpty(pwd) || pwd.length < 6) {
            toast(etPwd.hint)
        } else if (TextUtils.isEmpty(pwdAgain)) {
            toast(etPwdAgain.hint)
        } else if (TextUtils.isEmpty(phone)) {
            toast(etPhone.hint)
        } else if (!TextUtils.equals(pwd, pwdAgain)) {
            // The mismatch is reported only after all four fields are non-empty and the password
            // has at least 6 characters.
            toast(getString(R.string.confirm_pwd_failed))
        } else if (!CommonUtil.checkPhone(phone)) {
            toast(getString(R.string.hint_input_correct_phone))
        } else {
            doRegister(account, pwd, phone)
        }
    }

    /**
     * Sends avatorPath as it is at call time, so an upload still running does not change this
     * request.
     */
    private fun doRegister(account: String, pwd: String, phone: String) {
        if (CommonUtil.isNetworkConnected()) {
            //Loading dialog
            val prgDialogMsg = getString(R.string.waiting)
            showPrgDialog(prgDialogMsg)
            //End
            RetrofitHelper.register(account, pwd, phone, avatorPath)
                    .doOnSubscribe(this.onSubscribe)
                    .subscribe({
                        //Dismiss Loading dialog
                        hidePrgDialog()
                        //End
                        toast(getString(R.string.register_succeed))
                        // The screen closes only on success. On error the form stays filled, so
                        // the user can retry after the message.
                        finish()
                    }, {
                        //Dismiss Loading dialog
                        hidePrgDialog()
                        //End
                        toast(it.message.toString())
                    })
        } else {
            toast(R.string.network_invalid)
        }
    }

}
