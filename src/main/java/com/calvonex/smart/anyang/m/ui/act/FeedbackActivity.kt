/*
 * Collects feedback text and a phone number, optionally with one picture, and submits them to the
 * server. A picture is chosen through the parent's fetchPicture, and its callback onPictureFetched
 * previews the image and uploads it at once. The server's reply is kept in imgPath and sent along
 * when Submit passes validation. On success the screen switches to its completion view.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewAnimator

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.CommonUtil

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.error
import org.jetbrains.anko.toast

class FeedbackActivity : FetchPictureActivity() {

    /**
     * Holds the value returned by the latest successful picture upload, and a later upload
     * replaces it. If no upload has succeeded, the initial value is sent.
     */
    var imgPath = ""

    override fun getLayout() = R.layout.activity_feedback

    override fun initUiDataEvent() {
        val rlTop = findViewById<RelativeLayout>(R.id.rlTop)
        setupStatusBar(rlTop)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.service_feedback)
        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener { finish() }
        val ivAddImg = findViewById<ImageView>(R.id.ivAddImg)
        ivAddImg.setOnClickListener {
            fetchPicture()
        }
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        btnSubmit.setOnClickListener { feedback() }
    }

    private fun feedback() {
        val content = findViewById<EditText>(R.id.etContent).text.toString()
        val phone = findViewById<EditText>(R.id.etPhone).text.toString()
        // Checks run in order and stop at the first failure: the trimmed content must be non-empty
        // and at most 200 characters, then the phone must be non-empty, then it must pass
        // CommonUtil.checkPhone. The first two failures show the field's hint as the toast; for
        // example, content of only spaces trims to empty and the content hint appears.
        if (TextUtils.isEmpty(content.trim()) || content.trim().length > 200) {
            toast(findViewById<EditText>(R.id.etContent).hint)
            return
        }
        if (TextUtils.isEmpty(phone)) {
            toast(findViewById<EditText>(R.id.etPhone).hint)
            return
        }
        if (!CommonUtil.checkPhone(phone)) {
            toast(getString(R.string.hint_input_correct_phone))
            return
        }
        doFeedback(content, phone, imgPath)
    }

    private fun doFeedback(content: String, phone: String, imgPath: String) {
        // When offline, only a toast is shown and nothing is sent.
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            RetrofitHelper.feedback(content, phone, imgPath)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    val vaFeedback = findViewById<ViewAnimator>(R.id.vaFeedback)
                    // Child 1 of the animator is the completion view, which replaces the form.
                    vaFeedback.displayedChild = 1
                    val tvComplete = findViewById<TextView>(R.id.tvComplete)
                    setupStatusView(
                        tvComplete,
                        getString(R.string.tip_on_completed_feedback),
                        R.mipmap.ic_feedback_complete,
                        R.color.grey
                    )
                }, {
                    hidePrgDialog()
                    toast(it.message.toString())
                    error(it.message)
                })
        } else {
            toast(R.string.network_invalid)
        }
    }

    override fun onPictureFetched(path: String) {
        //加载图片
        Glide.with(context)
            .load(path)
            .override(256, 256)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.ivAddImg))
        //上传图片
        uploadPicture(path)
    }

    private fun uploadPicture(path: String) {
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            val imgFile = File(path)
            // The whole file becomes the request body, and the upload's string result is stored in
            // imgPath for the next submit.
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imgFile)
            RetrofitHelper.uploadAvator(requestFile)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    imgPath = it
                }, onError)
        } else {
            toast(R.string.network_invalid)
        }
    }
}
