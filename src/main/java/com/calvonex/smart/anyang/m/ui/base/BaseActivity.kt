/*
 * Base for the app's activities: onCreate inflates the subclass layout and sets context before
 * initUiDataEvent runs, so context is usable there. Between onStart and onStop it listens on RxBus
 * for survey and push events, showing a SurveyDialog, or fetching a message and showing a
 * MessageDialog. Bus listeners are keyed to the activity and dropped in onStop. Requests
 * registered through onSubscribe are keyed to a class-name string and dropped in onDestroy.
 */
package com.calvonex.smart.anyang.m.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.bean.PushEvent
import com.calvonex.smart.anyang.m.bean.SurveyEvent
import com.calvonex.smart.anyang.m.dialog.MessageDialog
import com.calvonex.smart.anyang.m.dialog.SurveyDialog
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.smart.anyang.m.util.StatusBarUtil
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

abstract class BaseActivity : SupportActivity(), AnkoLogger {

    lateinit var context: Activity

    var prgDialog: AlertDialog? = null

    protected abstract fun getLayout(): Int

    protected abstract fun initUiDataEvent()

    /**
     * Logs the message and closes the progress dialog, so a failed request started after
     * showPrgDialog does not leave the spinner showing.
     */
    val onError = { err: Throwable ->
        error(err.message)
        hidePrgDialog()
    }
    /** Requests passed through here run on when the screen only stops; onDestroy disposes them. */
    val onSubscribe = { d: Disposable ->
        RxBus.subscribe("${javaClass.name}:request", d)
    }

    /**
     * False from onSaveInstanceState until onResumeFragments, that is, while fragment state is
     * being saved.
     */
    var canShowFragmentDialog = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        context = this
        initUiDataEvent()
    }

    override fun onStart() {
        super.onStart()
        subscribeSurveyTip()
        subscribePushMsg()
    }

    override fun onStop() {
        super.onStop()
        // Disposes the bus listeners registered under this activity, including both of these.
        // onStart registers them again.
        RxBus.dispose(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.dispose("${javaClass.name}:request")
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        canShowFragmentDialog = true
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        canShowFragmentDialog = false
        super.onSaveInstanceState(outState)
    }

    private fun subscribeSurveyTip() {
        // Errors are only logged, and after one the chain ends, so no survey dialog shows until
        // the next onStart subscribes again.
        RxBus.mBus.ofType(SurveyEvent::class.java)
                .doOnSubscribe { RxBus.subscribe(context, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            showSurveyDialog()
                        },
                        { err ->
                            error { err.message }
                        }
                )
    }

    private fun showSurveyDialog() {
        // commitAllowingStateLoss avoids an exception when the event arrives after state is saved,
        // though the dialog may then be lost; each event adds another instance under the same tag.
        supportFragmentManager.beginTransaction().apply {
            SurveyDialog.newInstance().apply {
                add(this, "SurveyDialog")
            }
            commitAllowingStateLoss()
        }
    }

    private fun subscribePushMsg() {
        // A push content of "42" leads to fetchMsgById(42); content that is not an integer makes
        // toInt throw, which ends this listener until the next onStart.
        RxBus.mBus.ofType(PushEvent::class.java)
                .doOnSubscribe { RxBus.subscribe(context, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { event ->
                            fetchMsgById(event.content.toInt())
                        },
                        { err ->
                            error { err.message }
                        }
                )
    }

    private fun fetchMsgById(id: Int) {
        // Registered through onSubscribe, so the request outlives onStop and is disposed only in
        // onDestroy; failures are logged but do not close the progress dialog.
        RetrofitHelper.fetchMessageById(id)
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        { res ->
                            showMessageDialog(res)
                        },
                        { err ->
                            error { err.message }
                        }
                )
    }

    private fun showMessageDialog(message: Message) {
        supportFragmentManager.beginTransaction().apply {
            MessageDialog.newInstance(message).apply {
                add(this, "MessageDialog")
            }
            commitAllowingStateLoss()
        }
    }


    /**
     * 设置状态栏
     * @param view 与状态栏区域重叠的View
     */
    fun setupStatusBar(view: View) {
        StatusBarUtil.setBarTranslucent(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The view must have MarginLayoutParams, or the cast throws; topMargin is replaced,
            // not increased, so a status bar height of 72 px gives topMargin 72 whatever it was
            // before.
            view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = StatusBarUtil.getStatusBarHeight(this@BaseActivity)
            }
        }
    }

    /**
     * 显示加载弹窗
     */
    fun showPrgDialog(tipMsg: String) {
        // Calling again before hidePrgDialog replaces the reference, leaving the earlier dialog
        // out of reach of hidePrgDialog.
        prgDialog = indeterminateProgressDialog(tipMsg).apply { show() }
    }

    /**
     * 隐藏加载弹窗
     */
    fun hidePrgDialog() {
        prgDialog?.apply { if (isShowing) dismiss() }
    }

    /**
     * 设置PageView状态
     */
    fun setupStatusView(textView: TextView, text: String, resId: Int, color: Int) {
        textView.text = text
        textView.setTextColor(ContextCompat.getColor(context, color))
        val drawable = ContextCompat.getDrawable(context, resId).apply {
            setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY)
            // setCompoundDrawables uses the bounds as given, so they are set to the drawable's
            // minimum size; the drawable is placed above the text.
            setBounds(0, 0, minimumWidth, minimumHeight)
        }
        textView.setCompoundDrawables(null, drawable, null, null)
    }

}
